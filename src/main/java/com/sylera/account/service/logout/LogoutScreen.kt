/*
 * Runs a one-time logout when the screen appears and shows one of three views from the view
 * model's state. LogoutScreen collects the state, starts logOut, and passes the state to
 * LogoutScreenContent. That function picks the loading, success or error view, and the success and
 * error views both lead back through onFinish.
 */
package com.sylera.account.service.logout

import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.ui.tooling.preview.PreviewParameter
import androidx.lifecycle.compose.collectAsStateWithLifecycle
import com.sylera.account.service.logout.LogoutViewState.Error
import com.sylera.account.service.logout.LogoutViewState.LoggingOut
import com.sylera.account.service.logout.LogoutViewState.Success
import com.sylera.account.service.ui.components.AccountResultContent
import com.sylera.account.service.ui.components.CancelRequestButton
import com.sylera.account.ui.GateScreenCard
import com.dorritix.realcompose.PreviewNavigator
import com.dorritix.realcompose.screen.AutoCloseScreen
import com.dorritix.realcompose.theme.AppTheme
import org.koin.compose.viewmodel.koinViewModel

/**
 * Passed as the first argument to AutoCloseScreen in the success view; the name gives its unit as
 * seconds.
 */
private const val LOGOUT_SUCCESS_DELAY_SECONDS = 3

@Composable
fun LogoutScreen(
    onFinish: () -> Unit,
    viewModel: LogoutViewModel = koinViewModel(),
) {
    // Delegated property, so each new state value emitted by the view model recomposes this
    // function.
    val state by viewModel.state.collectAsStateWithLifecycle()

    // Keyed on Unit, so logout starts once each time the screen enters composition, not on every
    // recomposition.
    LaunchedEffect(Unit) { viewModel.logOut() }

    LogoutScreenContent(
        state = state,
        onFinish = onFinish,
    )
}

@Composable
private fun LogoutScreenContent(
    state: LogoutViewState,
    onFinish: () -> Unit,
) {
    // The when is exhaustive over the enum, so adding a state requires a new branch here.
    when (state) {
        LoggingOut -> LogoutLoadingScreen()
        Success -> LogoutSuccessScreen(onFinish)
        Error -> LogoutErrorScreen(onFinish)
    }
}

@Composable
private fun LogoutLoadingScreen() {
    // A progress indicator in the card while logout is in progress
    GateScreenCard(content = ComposableSingletonsLogoutScreen.progressIndicator)
}

@Composable
private fun LogoutSuccessScreen(onFinish: () -> Unit) {
    AutoCloseScreen(LOGOUT_SUCCESS_DELAY_SECONDS, onFinish, ComposableSingletonsLogoutScreen.successContent)
}

@Composable
private fun LogoutErrorScreen(onCancel: () -> Unit) {
    // The error title, icon and description, with only the cancel button, which finishes the flow.
    AccountResultContent(
        ComposableSingletonsLogoutScreen.errorTitle,
        ComposableSingletonsLogoutScreen.errorIcon,
        ComposableSingletonsLogoutScreen.errorDescription,
    ) {
        CancelRequestButton(onCancel)
    }
}

@PreviewNavigator
@Composable
private fun LogoutScreenPreview(
    @PreviewParameter(LogoutViewStateProvider::class) state: LogoutViewState,
) {
    // The preview renders once for each state from the provider, with a no-op onFinish.
    AppTheme {
        LogoutScreenContent(
            state = state,
            onFinish = {},
        )
    }
}
