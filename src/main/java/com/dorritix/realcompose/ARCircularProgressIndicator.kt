/*
 * Wraps Material 3's circular progress indicator with the theme's colours.
 */
package com.dorritix.realcompose

import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import com.dorritix.realcompose.theme.AppTheme

/**
 * An endless circular progress indicator in the theme's progress colours.
 */
@Composable
fun ARCircularProgressIndicator(
    modifier: Modifier = Modifier,
    color: Color = AppTheme.colors.progressIndicator,
) {
    // A caller's color changes only the arc; the track always takes progressTrack.
    CircularProgressIndicator(modifier = modifier, color = color, trackColor = AppTheme.colors.progressTrack)
}
