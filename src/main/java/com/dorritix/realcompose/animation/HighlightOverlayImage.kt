package com.dorritix.realcompose.animation

import androidx.compose.animation.core.AnimationSpec
import androidx.compose.animation.core.animateFloatAsState
import androidx.compose.animation.core.tween
import androidx.compose.foundation.Image
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.runtime.withFrameNanos
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.graphicsLayer
import androidx.compose.ui.graphics.painter.Painter
import kotlinx.coroutines.delay
import kotlin.time.Duration

/**
 * Displays an image that alternates between a base state and a highlighted overlay.
 *
 * @param baseImage The static base image.
 * @param highlightImage The overlay image to display during the highlight.
 * @param highlightInterval Duration to show the highlight.
 * @param shouldHighlight Whether the component should actively cycle through the highlight state.
 * @param baseInterval Duration to hide the highlight before cycling again.
 * @param modifier Modifier for the container.
 * @param animationSpec Animation used for the overlay's alpha whenever the highlight toggles.
 */
@Composable
fun HighlightOverlayImage(
    baseImage: Painter,
    highlightImage: Painter,
    highlightInterval: Duration,
    shouldHighlight: Boolean,
    baseInterval: Duration,
    modifier: Modifier = Modifier,
    animationSpec: AnimationSpec<Float> = tween(200)
) {
    var isHighlighted by remember { mutableStateOf(false) }

    // Alpha eases between 0 and 1 rather than jumping, so each toggle fades the overlay in or out
    // over animationSpec.
    val alpha by animateFloatAsState(
        targetValue = if (isHighlighted) 1f else 0f,
        animationSpec = animationSpec
    )

    // Keyed on shouldHighlight, so toggling it cancels the running loop and starts a new one; when
    // it turns false the loop exits at once and isHighlighted keeps its last value.
    LaunchedEffect(shouldHighlight) {
        while (shouldHighlight) {
            // The wait depends on the current phase: highlightInterval while the overlay is shown,
            // baseInterval while hidden. A non-positive duration waits for the next frame, so the
            // loop never blocks the frame.
            val wait = if (isHighlighted) highlightInterval else baseInterval
            if (wait.isPositive()) delay(wait) else withFrameNanos { }
            isHighlighted = !isHighlighted
        }
    }

    // Both images fill the box and stack in order, the overlay drawn above the base.
    Box(modifier = modifier, contentAlignment = Alignment.TopStart) {
        Image(
            painter = baseImage,
            contentDescription = null,
            modifier = Modifier.fillMaxSize()
        )

        // The overlay is dropped outright when highlighting stops, so no fade-out runs.
        if (shouldHighlight) {
            Image(
                painter = highlightImage,
                contentDescription = null,
                modifier = Modifier
                    .fillMaxSize()
                    .graphicsLayer(alpha = alpha)
            )
        }
    }
}
