package com.sylera.account.service.ui

import android.os.Bundle
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.getValue
import androidx.lifecycle.compose.collectAsStateWithLifecycle
import com.sylera.account.service.enrollment.ui.EnrollmentPromptScreen
import com.sylera.account.service.login.LoginViewModel
import org.koin.compose.viewmodel.koinViewModel

/**
 * Runs the device login flow for a composable screen and shows its outcome.
 *
 * **[DisposableEffect] with [Unit] key** runs [LoginViewModel.launchDeviceCodeFlow] on first
 * composition when there is no login result yet, and calls [LoginViewModel.cancelLogin] in
 * onDispose when this composable leaves the composition.
 *
 * Shows [LoginResultScreen] once a result is available, [EnrollmentPromptScreen] while an
 * enrollment prompt is pending, and [content] otherwise.
 */
@Composable
fun LoginResultObservingScreen(
    viewModel: LoginViewModel = koinViewModel(),
    onComplete: (Bundle) -> Unit,
    onCancel: () -> Unit,
    content: @Composable () -> Unit,
) {
    val state by viewModel.state.collectAsStateWithLifecycle()

    val loginResult = state.loginResult
    val enrollmentUiPrompt = state.enrollmentUiPrompt

    // The Unit key keeps the effect from restarting on recomposition or state changes, so the flow
    // launches once per entry and is cancelled only when the screen leaves composition.
    DisposableEffect(Unit) {
        // The result is read at first composition, so a retained view model that already holds a
        // result is shown without starting a new flow.
        if (loginResult == null) viewModel.launchDeviceCodeFlow()
        onDispose { viewModel.cancelLogin() }
    }

    when {
        // A result takes precedence over a pending enrollment prompt, so both being set shows the
        // result screen.
        loginResult != null -> LoginResultScreen(
            result = loginResult,
            onComplete = onComplete,
            onCancel = onCancel,
            onRestart = viewModel::restartLogin,
        )

        // Skipping and the negative button both finish login without enrollment.
        enrollmentUiPrompt != null -> EnrollmentPromptScreen(
            prompt = enrollmentUiPrompt,
            onConfirm = viewModel::confirmEnrollment,
            onDecline = viewModel::finishLogin,
            onAcknowledge = viewModel::finishLogin,
        )

        else -> content()
    }
}
