package com.dorritix.realcompose.toast

import androidx.compose.animation.AnimatedVisibility
import androidx.compose.animation.EnterTransition
import androidx.compose.animation.ExitTransition
import androidx.compose.foundation.border
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.outlined.Lock
import androidx.compose.material3.Button
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.tooling.preview.PreviewParameter
import androidx.compose.ui.unit.dp
import kotlinx.coroutines.delay
import kotlin.time.Duration

// Gradient colors for the toast border
private val Ari1 = Color(0xFF8846DE)
private val Ari2 = Color(0xFFD25796)
private val Ari3 = Color(0xFFE9A165)

/**
 * Vertical gradient runs top to bottom through the three colors in list order.
 */
private val AriGradient = Brush.verticalGradient(listOf(Ari1, Ari2, Ari3))

private val ToastBorderWidth = 2.dp
private val ToastShape = RoundedCornerShape(12.dp)

/**
 * Displays a transient message with a gradient border.
 *
 * Visibility is driven by [state]. When [state]`.visible` becomes `true`, the
 * content enters. If [duration] is finite, it exits after being shown for that
 * long; if it is [Duration.INFINITE], it stays up until [state] is hidden.
 *
 * @param modifier a [Modifier] for the toast strip
 * @param state [ToastState] holding the current text and visibility
 * @param duration how long the toast stays visible after being shown; use
 *   [Duration.INFINITE] to keep it shown until hidden manually
 * @param enter the [EnterTransition] used when the toast appears
 * @param exit the [ExitTransition] used when the toast disappears
 * @param content the toast's content, receiving a [ToastScope]
 */
@Composable
public fun Toast(
    modifier: Modifier = Modifier,
    state: ToastState = rememberToastState(),
    duration: Duration = ToastDefaults.duration,
    enter: EnterTransition = ToastDefaults.enter,
    exit: ExitTransition = ToastDefaults.exit,
    content: @Composable ToastScope.() -> Unit,
) {
    // The timer exists only while shown with a finite duration; hiding or switching to an infinite
    // duration leaves composition and cancels a pending hide.
    if (state.visible && duration.isFinite()) {
        // Keyed on restartKey so a new show() while already visible restarts the countdown instead
        // of letting the old delay hide the new message early.
        LaunchedEffect(state.restartKey) {
            delay(duration)
            state.hide()
        }
    }

    AnimatedVisibility(
        visible = state.visible,
        modifier = modifier,
        enter = enter,
        exit = exit,
    ) {
        Box(modifier = Modifier.ariBorder()) {
            // Remembered inside the AnimatedVisibility content, so one scope object serves each
            // time the toast is shown and is rebuilt after it fully exits.
            val scope = remember { ToastScopeImpl(this@AnimatedVisibility, this) }
            scope.content()
        }
    }
}

/**
 * Border is drawn before clipping so the gradient stroke and the clipped content share the same
 * 12.dp rounded outline.
 */
private fun Modifier.ariBorder(): Modifier =
    this
        .border(ToastBorderWidth, AriGradient, ToastShape)
        .clip(ToastShape)

// Previews

@Composable
private fun Preview(@PreviewParameter(ToastPreviewProvider::class) tpc: ToastPreviewCase) {
    // Preview cases can start visible, so the auto-hide timer runs from first composition without
    // any button press.
    val state = rememberToastState(tpc.label, tpc.isInitiallyVisible)

    SampleColumn(state, tpc.duration)
}

@Composable
private fun SampleColumn(
    state: ToastState,
    duration: Duration,
) {
    Column(
        modifier = Modifier.fillMaxWidth().padding(16.dp),
        verticalArrangement = Arrangement.spacedBy(12.dp),
        horizontalAlignment = Alignment.CenterHorizontally,
    ) {
        Toast(state = state, duration = duration) {
            Sample(state.text)
        }

        Row(
            horizontalArrangement = Arrangement.spacedBy(8.dp),
            verticalAlignment = Alignment.Top,
        ) {
            // Calling show() with different text while visible swaps the message and, through
            // restartKey, resets the auto-hide timer.
            Button(onClick = { state.show("Ari Pro account required") }) { Text("Show Toast") }
            Button(onClick = { state.show("Ari Ultra account required") }) { Text("Show Toast 2") }
            // Hiding manually is the only way to dismiss when the preview case uses an infinite
            // duration.
            Button(onClick = state::hide) { Text("Hide") }
        }
    }
}

@Composable
private fun Sample(text: String) {
    Row(
        modifier = Modifier.padding(horizontal = 16.dp, vertical = 12.dp),
        horizontalArrangement = Arrangement.spacedBy(8.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        Icon(
            imageVector = Icons.Outlined.Lock,
            contentDescription = null,
        )
        Text(text = text)
    }
}
