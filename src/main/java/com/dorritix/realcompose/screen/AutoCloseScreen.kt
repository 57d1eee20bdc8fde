package com.dorritix.realcompose.screen

import androidx.compose.foundation.layout.Box
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberUpdatedState
import kotlinx.coroutines.delay
import kotlin.time.Duration.Companion.seconds

/**
 * A screen that counts down and then times out.
 *
 * After the timeout, invokes the provided callback.
 *
 * @param delaySeconds seconds to count down for, then close
 */
@Composable
fun AutoCloseScreen(
    delaySeconds: Int = 7,
    onTimeout: () -> Unit = {},
    content: @Composable (countdown: Int) -> Unit
) {
    // Keyed on delaySeconds so a new value restarts the count from the top instead of keeping the
    // old remaining count.
    val countdown = remember(delaySeconds) { mutableIntStateOf(delaySeconds) }

    // Holds the latest callback so a recomposition with a new lambda neither restarts the
    // countdown nor calls a stale one.
    val currentOnTimeout by rememberUpdatedState(onTimeout)
    LaunchedEffect(delaySeconds) {
        // With delaySeconds zero or negative the loop is skipped and onTimeout fires at once.
        for (i in 0 until delaySeconds) {
            delay(1.seconds)
            countdown.intValue--
        }

        currentOnTimeout()
    }

    Box {
        content(countdown.intValue)
    }
}
