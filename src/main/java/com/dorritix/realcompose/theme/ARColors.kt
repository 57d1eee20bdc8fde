/*
 * Holds one palette of colours for the theme, adds role names that point back at its own fields,
 * and builds the Material colour scheme from it. Every value is fixed when the palette is made.
 */
package com.dorritix.realcompose.theme

import androidx.compose.material3.ColorScheme
import androidx.compose.material3.darkColorScheme
import androidx.compose.material3.lightColorScheme
import androidx.compose.runtime.Immutable
import androidx.compose.ui.graphics.Color

/**
 * One palette of the app theme ([DarkColors], [LightColors]). The screens read the roles below it,
 * each one a colour of the palette.
 */
@Immutable
data class ARColors(
    val primary: Color,
    val onPrimary: Color,
    val primarySurface: Color,
    val onPrimarySurface: Color,
    val background: Color,
    val surfaceDefault: Color,
    val surfaceFocused: Color,
    val surfaceDisabled: Color,
    val surfaceSelected: Color,
    val zebraStripes: Color,
    val success: Color,
    val error: Color,
    val disabled: Color,
    val selectableItem: Color,
    val toggleButton: Color,
    val onToggleButton: Color,
    val toggleSwitch: Color,
    val onToggleSwitch: Color,
    val progress: Color,
    val onProgress: Color,
    val progressTrack: Color,
    val textPrimary: Color,
    val textInverted: Color,
    val textOnProgress: Color,
    val textSelectable: Color,
    val textNormal: Color,
    val textDisabled: Color,
    val textVoiceCommand: Color,
    val drawerLeft: Color,
    val onDrawerLeft: Color,
    val drawerRight: Color,
    val onDrawerRight: Color,
    val alert: Color,
    val isLight: Boolean,
) {
    /**
     * The role names are getters, not stored values, so a copy with a new textPrimary or progress
     * changes regularText, progressIndicator and the others along with it.
     */
    val regularText: Color get() = textPrimary
    val subdued: Color get() = disabled
    val progressIndicator: Color get() = progress
    val voidMono975: Color get() = primary
    val primaryContainer: Color get() = surfaceDefault
    val onPrimaryContainer: Color get() = textPrimary
    /**
     * Chains through buttonUnfocusedContentColor to textNormal; because it is a getter, it may
     * name a property that is declared further down.
     */
    val onSecondaryContainer: Color get() = buttonUnfocusedContentColor
    val insetFocusedColor: Color get() = progress
    val buttonUnfocusedContainerColor: Color get() = surfaceDefault
    val buttonUnfocusedContentColor: Color get() = textNormal
    val buttonFocusedContainerColor: Color get() = surfaceFocused
    val buttonFocusedContentColor: Color get() = textSelectable

    /**
     * The Material colour scheme that Material components take from this palette; the screen's
     * ground is [primary].
     */
    val material: ColorScheme = if (isLight) {
            // material is a stored property, so this runs once when the palette is made and picks
            // the light or dark builder by isLight; copy() runs the constructor again and so
            // builds a fresh scheme.
            lightColorScheme(primary = primary, onPrimary = onPrimary, background = primary, onBackground = textPrimary,
                surface = primary, onSurface = textPrimary, error = error)
        } else {
            // Both builders set the same slots, with background and surface on primary; every slot
            // not named here keeps that builder's Material default.
            darkColorScheme(primary = primary, onPrimary = onPrimary, background = primary, onBackground = textPrimary,
                surface = primary, onSurface = textPrimary, error = error)
        }
}
