package com.sylera.account.service.ui

import android.os.Bundle
import androidx.compose.foundation.isSystemInDarkTheme
import androidx.compose.runtime.Composable
import androidx.compose.ui.tooling.preview.PreviewParameter
import com.sylera.account.service.login.LoginResult
import com.dorritix.realcompose.PreviewNavigator
import com.dorritix.realcompose.theme.AppTheme

/**
 * Main result screen for login flow.
 *
 * Displays either success or failure screen based on login result:
 * - [LoginResult.Success] → [LoginSuccessScreen] (auto-closes after 3s)
 * - [LoginResult.Failure] → [LoginFailureScreen] with retry
 *
 * Success screen automatically completes flow with auth bundle after delay.
 * Failure screen allows user to cancel or restart login.
 *
 * @param result The login result to display
 * @param onComplete Callback invoked with auth bundle after success screen auto-close
 * @param onCancel Callback to cancel the login flow (failure screen)
 * @param onRestart Callback to restart the login flow (failure screen)
 */
@Composable
internal fun LoginResultScreen(
    result: LoginResult,
    onComplete: (Bundle) -> Unit,
    onCancel: () -> Unit,
    onRestart: () -> Unit,
) {
    // The when is exhaustive over Success and Failure with no else branch, so adding a new
    // LoginResult subtype fails to compile here until it gets its own screen.
    when (result) {
        is LoginResult.Success -> {
            // Only the success path can call onComplete, and only after the auto-close delay;
            // onCancel and onRestart are never reached from here.
            LoginSuccessScreen(
                result = result,
                onComplete = onComplete,
            )
        }

        is LoginResult.Failure -> {
            // The failure screen gets no onComplete, so a failed login can end the flow only
            // through cancel or restart.
            LoginFailureScreen(
                failure = result,
                onCancel = onCancel,
                onRestart = onRestart,
            )
        }
    }
}

// region Previews
@PreviewNavigator
@Composable
private fun LoginResultScreenPreview(
    @PreviewParameter(LoginResultProvider::class) result: LoginResult,
) {
    // Previews follow the host's dark mode so both themes can be checked against each provider
    // result.
    AppTheme(isSystemInDarkTheme()) {
        LoginResultScreen(
            result = result,
            onComplete = {},
            onCancel = {},
            onRestart = {},
        )
    }
}
// endregion Previews
