/*
 * Paints a scrollbar thumb behind content and scrolls a ScrollState to a page once its viewport
 * has been measured. The effect reads the viewport height from snapshot state and sets the offset
 * to the page number times a fraction of that height.
 */
package com.dorritix.realcompose.scrollbar

import androidx.compose.foundation.ScrollState
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.snapshotFlow
import androidx.compose.ui.draw.CacheDrawScope
import androidx.compose.ui.draw.DrawResult
import androidx.compose.ui.geometry.CornerRadius
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.geometry.Size
import androidx.compose.ui.graphics.Color
import kotlinx.coroutines.flow.distinctUntilChanged
import kotlinx.coroutines.flow.filter
import kotlin.math.roundToInt

/**
 * Each page moves 80% of the viewport, so consecutive pages overlap.
 */
private const val pageScrollFactor = 0.8f

internal fun CacheDrawScope.drawVerticalScrollbar(
    top: Float,
    height: Float,
    cornerRadius: Float,
    color: Color
): DrawResult {
    val radius = CornerRadius(x = cornerRadius, y = cornerRadius)
    val topLeft = Offset(x = 0f, y = top)
    // The thumb spans the full width of the drawing area; these values stay fixed while the draw
    // cache holds.
    val scrollbarSize = Size(width = this.size.width, height = height)
    return onDrawBehind {
        drawRoundRect(
            color = color,
            topLeft = topLeft,
            size = scrollbarSize,
            cornerRadius = radius,
        )
    }
}

@Composable
internal fun ScrollToPageEffect(
    state: ScrollState,
    page: Int
) {
    LaunchedEffect(key1 = state, key2 = page) {
        // Wait for a laid-out viewport, then scroll to the requested page
        snapshotFlow { state.viewportSize }
            .filter { it > 0 }
            .distinctUntilChanged()
            .collect { viewportHeight ->
                val pageHeight = viewportHeight * pageScrollFactor
                // Runs again for each new positive height; e.g. height 1000 and page 3 give 3 ×
                // 800 = 2400 pixels.
                state.scrollTo((page * pageHeight).roundToInt())
            }
    }
}
