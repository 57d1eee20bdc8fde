@file:JvmName("ThemeKt")

package com.dorritix.realcompose.theme

import android.app.Activity
import androidx.compose.foundation.isSystemInDarkTheme
import androidx.compose.material3.LocalContentColor
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Typography
import androidx.compose.runtime.Composable
import androidx.compose.runtime.CompositionLocalProvider
import androidx.compose.runtime.SideEffect
import androidx.compose.runtime.remember
import androidx.compose.runtime.staticCompositionLocalOf
import androidx.compose.ui.graphics.toArgb
import androidx.compose.ui.platform.LocalView
import androidx.core.view.WindowCompat

/**
 * Static local: a change to the provided colors recomposes everything below the provider, which is
 * acceptable because the theme rarely changes. DarkColors is the default outside any AppTheme.
 */
internal val LocalColors = staticCompositionLocalOf { DarkColors }

/**
 * App theme that holds other implementation values such as [ARColors], typography, etc.
 *
 * @param isDarkThemeEnabled enable or disable dark mode
 * @param darkColors custom implementation for dark mode
 * @param lightColors custom implementation for light
 * @param typography custom implementation for typography
 * @param content content to show using this theme
 */
@Composable
fun AppTheme(
    isDarkThemeEnabled: Boolean = isSystemInDarkTheme(),
    darkColors: ARColors = DarkColors,
    lightColors: ARColors = LightColors,
    typography: Typography = Typography,
    content: @Composable () -> Unit
) {
    // Chooses one palette; the caller can override either one without touching the other.
    val colors = if (isDarkThemeEnabled) darkColors else lightColors
    val view = LocalView.current
    // Edit-mode views, as in previews, have no real window to style, so the system bar setup is
    // skipped.
    if (!view.isInEditMode) {
        // The lambda is rebuilt only when the view or the palette changes, so SideEffect reruns it
        // with the current colors.
        val sideEffect = remember(view, colors) {
            {
                // Sets the status bar color to the primary color
                (view.context as? Activity)?.window?.let { window ->
                    window.statusBarColor = colors.primary.toArgb()
                    // Always asks for dark status bar icons, whatever the palette. With a dark
                    // primary color the icons may be hard to see.
                    WindowCompat.getInsetsController(
                        window,
                        view
                    ).isAppearanceLightStatusBars = true
                }
            }
        }
        // Runs after every successful composition, so the window stays in step with the palette
        // currently in use.
        SideEffect { sideEffect() }
    }

    // Provide the custom colors and wrap the content in a MaterialTheme
    // Material Text and Icon given no colour take LocalContentColor: the palette's text colour.
    CompositionLocalProvider(LocalColors provides colors, LocalContentColor provides colors.regularText) {
        // Material components pick up the palette's Material mapping, while custom components read
        // AppTheme.colors.
        MaterialTheme(
            colorScheme = colors.material,
            content = content,
            typography = typography
        )
    }
}
