/*
 * Wraps activity or ComposeView content so it renders with a density scaled from screen width and
 * dpi against fixed design constants.
 */
package com.dorritix.realcompose

import android.util.DisplayMetrics
import androidx.activity.ComponentActivity
import androidx.activity.compose.setContent
import androidx.compose.runtime.Composable
import androidx.compose.runtime.CompositionLocalProvider
import androidx.compose.ui.platform.ComposeView
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.unit.Density
import com.diamondedge.logging.logging

/**
 * Display metrics are read from the host's resources each time the setContent lambda runs.
 */
fun ComponentActivity.setScaledContent(content: @Composable () -> Unit) {
    setContent {
        Scaled(resources.displayMetrics, content)
    }
}

fun ComposeView.setScaledContent(content: @Composable () -> Unit) {
    setContent {
        Scaled(resources.displayMetrics, content)
    }
}

// Rescales density so layouts look the same as on the 1920px wide, 280dpi design screen.
@Composable
private fun Scaled(metrics: DisplayMetrics, content: @Composable () -> Unit) {
    val screenWidth = metrics.widthPixels.toFloat()
    val screenDpi = metrics.densityDpi.toFloat()
    // Example: 1080px at 420dpi gives 1080*280/(1920*420) = 0.375, while a 1920px, 280dpi screen
    // gives exactly 1.
    val densityScale = (screenWidth * DESIGN_SCREEN_DPI) / (DESIGN_SCREEN_WIDTH * screenDpi)
    log.d { "Screen width $screenWidth, density = $screenDpi, setting scale $densityScale" }

    // fontScale comes from the unscaled metrics so the user's font setting is kept, while sp text
    // still scales with the new density.
    CompositionLocalProvider(
        LocalDensity provides Density(
            density = metrics.density * densityScale,
            fontScale = metrics.scaledDensity / metrics.density
        )
    ) { content() }
}

private val log = logging()
private const val DESIGN_SCREEN_DPI = 280
private const val DESIGN_SCREEN_WIDTH = 1920
