@file:Suppress("INVISIBLE_MEMBER", "INVISIBLE_REFERENCE")

package com.sylera.account.service.login.companion.ui

import androidx.activity.compose.BackHandler
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.res.stringResource
import androidx.lifecycle.compose.collectAsStateWithLifecycle
import com.sylera.account.service.R
import com.sylera.account.service.login.companion.LoginCoordinator
import com.diamondedge.logging.KmLog
import com.diamondedge.logging.KmLogging
import com.diamondedge.logging.logging
import com.dorritix.shared.domain.model.login.LoginState
import kotlinx.coroutines.launch

private val log: KmLog = logging()

/**
 * Status screen shown while the user finishes login from the phone companion.
 *
 * Observes the [LoginCoordinator] state and shows a text status for it (see [statusText]).
 *
 * @param coordinator the shared [LoginCoordinator] driving the challenge/state flow.
 * @param onLeftFlow invoked when the status flow is over so the host can unwind: when the state
 * becomes [LoginState.Idle] or [LoginState.AwaitingDeviceConfirm], or on Back (which also cancels
 * the login).
 */
@Composable
public fun CompanionLoginStatusScreen(
    coordinator: LoginCoordinator,
    onLeftFlow: () -> Unit,
) {
    // Collection pauses below the STARTED lifecycle state, so no transitions are shown while the
    // screen is hidden.
    val state by coordinator.state.collectAsStateWithLifecycle()
    val scope = rememberCoroutineScope()

    // Keyed on state, so onLeftFlow runs once per change into Idle or AwaitingDeviceConfirm, not
    // on every recomposition.
    LaunchedEffect(state) {
        if (state == LoginState.Idle || state is LoginState.AwaitingDeviceConfirm) {
            onLeftFlow()
        }
    }

    // Back cancels the login and leaves the flow; once the login has succeeded Back passes through.
    BackHandler(enabled = state !is LoginState.Success) {
        // cancel() suspends, so it runs in the composition scope while onLeftFlow() is called
        // right away without waiting for it.
        scope.launch { coordinator.cancel() }
        onLeftFlow()
    }

    // Fills the screen and centres the single status line.
    Box(
        modifier = Modifier.fillMaxSize(),
        contentAlignment = Alignment.Center,
    ) {
        Text(
            text = statusText(state),
            style = MaterialTheme.typography.headlineSmall,
            modifier = Modifier.testTag("companion_status_text"),
        )
    }
}

@Composable
private fun statusText(state: LoginState): String =
    when (state) {
        is LoginState.ChallengeReady -> {
            stringResource(R.string.companion_status_finish_on_phone)
        }

        is LoginState.AwaitingCompanionConfirm -> {
            stringResource(R.string.companion_status_awaiting_phone)
        }

        is LoginState.Success -> {
            // Without a display name the anonymous success text is shown instead of the formatted
            // one.
            state.displayName?.let {
                stringResource(R.string.companion_status_success_format, it.value)
            } ?: stringResource(R.string.companion_status_success_anonymous)
        }

        LoginState.InProgress -> {
            stringResource(R.string.companion_status_finishing)
        }

        LoginState.NoInternet -> {
            stringResource(R.string.companion_status_offline)
        }

        // No status text for these states; empty in case they are momentarily rendered.
        LoginState.Idle, is LoginState.Failed, LoginState.TimedOut, is LoginState.AwaitingDeviceConfirm -> {
            // The check avoids building the log string when debug logging is off.
            if (KmLogging.isLoggingDebug) {
                log.debugApi(log.tagName, "statusText() leaving state=${state::class.simpleName}")
            }
            ""
        }
    }
