/*
 * Renders a login screen for a device-code sign-in flow. Auth0LoginScreen collects LoginViewModel
 * state with lifecycle awareness and passes it, with the callbacks, to a stateless content
 * composable. That content shows a card with three focusable action buttons: back, keyboard login
 * and companion app. The card body shows the device code details once the flow info succeeds and a
 * progress indicator in every other state. An environment watermark sits over the top-left corner.
 * The previews feed fixed LoginViewState values into the same content.
 */
package com.sylera.account.service.auth0

import androidx.compose.foundation.isSystemInDarkTheme
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.outlined.AppShortcut
import androidx.compose.material.icons.outlined.Keyboard
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.platform.LocalInspectionMode
import androidx.compose.ui.platform.testTag
import androidx.lifecycle.compose.collectAsStateWithLifecycle
import com.sylera.account.service.R
import com.sylera.account.service.login.DeviceCodeFlowInfo
import com.sylera.account.service.login.LoginViewModel
import com.sylera.account.service.login.LoginViewState
import com.sylera.account.service.ui.DeviceCodeContent
import com.sylera.account.ui.AccountUiDefaults
import com.sylera.account.ui.AriEnvironmentWatermark
import com.sylera.account.ui.GateScreenCard
import com.dorritix.common.Complete
import com.dorritix.common.Fail
import com.dorritix.common.Loading
import com.dorritix.common.Success
import com.dorritix.common.Uninitialized
import com.dorritix.common.extensions.getActivity
import com.dorritix.environmentbridge.Environment
import com.dorritix.realcompose.ARCircularProgressIndicator
import com.dorritix.realcompose.FocusNavigationParams
import com.dorritix.realcompose.PreviewNavigator
import com.dorritix.realcompose.rememberCyclicFocusNavigationParams
import com.dorritix.realcompose.theme.AppTheme
import org.koin.compose.viewmodel.koinViewModel

@Composable
public fun Auth0LoginScreen(
    onNavigateBack: () -> Unit,
    onCompanionApp: () -> Unit,
    viewModel: LoginViewModel = koinViewModel(),
) {
    val state by viewModel.state.collectAsStateWithLifecycle()
    val context = LocalContext.current
    // The lambda is remembered with viewModel and context as keys, so it is rebuilt only when one
    // of them changes and stays the same instance across other recompositions.
    val onKeyboardLogin = remember(viewModel, context) {
        {
            // The activity is looked up from the context when the button is clicked, not while the
            // screen is composed.
            val activity = context.getActivity()!!
            viewModel.launchKeyboardLogin(activity)
        }
    }
    Auth0LoginContent(state, onKeyboardLogin, onNavigateBack, onCompanionApp)
}

@Composable
private fun Auth0LoginContent(
    state: LoginViewState,
    onKeyboardLogin: () -> Unit = {},
    onNavigateBack: () -> Unit,
    onCompanionApp: () -> Unit = {},
) {
    // Creates one focus entry per action button; indices 0, 1 and 2 follow the order of the
    // buttons inside actions.
    val focusItems = rememberCyclicFocusNavigationParams(3)
    Box(Modifier.fillMaxSize(), contentAlignment = Alignment.TopStart) {
        GateScreenCard(
            actions = {
                AccountUiDefaults.BackButton(onNavigateBack, focusParams = focusItems[0])
                KeyboardButton(onKeyboardLogin, focusItems[1])
                CompanionButton(onCompanionApp, focusItems[2])
            },
        ) {
            // A Fail state shows the same spinner as Loading and Uninitialized, so no error is
            // displayed here; only Success shows the code.
            when (val info = state.deviceCodeFlowInfo) {
                is Success -> DeviceCodeContent(info.value)
                is Fail -> ARCircularProgressIndicator(
                    Modifier.testTag("auth0_progress"),
                    color = AppTheme.colors.progressIndicator,
                )
                Loading, Uninitialized -> ARCircularProgressIndicator(
                    Modifier.testTag("auth0_progress"),
                    color = AppTheme.colors.progressIndicator,
                )
            }
        }

        // The watermark is declared after the card inside the Box, so it is drawn on top of the
        // card at the top-start corner.
        AriEnvironmentWatermark(
            environment = state.environment,
            modifier = Modifier.align(Alignment.TopStart),
        )
    }
}

@Composable
private fun KeyboardButton(
    onClick: () -> Unit,
    focusParams: FocusNavigationParams,
) {
    // Tagged keyboard_button for UI tests; the click runs whatever callback the content received,
    // which on the real screen is the activity-based keyboard login.
    AccountUiDefaults.ActionButton(
        textResId = R.string.auth0_use_keyboard,
        onClick = onClick,
        modifier = Modifier.testTag("keyboard_button"),
        focusParams = focusParams,
        icon = Icons.Outlined.Keyboard,
    )
}

@Composable
private fun CompanionButton(
    onClick: () -> Unit,
    focusParams: FocusNavigationParams,
) {
    // Tagged companion_button for UI tests; on the real screen the click calls the onCompanionApp
    // callback passed to Auth0LoginScreen.
    AccountUiDefaults.ActionButton(
        textResId = R.string.auth0_use_companion_app,
        onClick = onClick,
        modifier = Modifier.testTag("companion_button"),
        focusParams = focusParams,
        icon = Icons.Outlined.AppShortcut,
    )
}

@PreviewNavigator
@Composable
private fun Auth0LoginScreenLoadingPreview() {
    // Only the environment is set here, so the preview depends on LoginViewState's defaults for
    // the flow info and on the content's no-op defaults for the keyboard and companion buttons.
    AppTheme(isSystemInDarkTheme()) { Auth0LoginContent(LoginViewState(environment = Environment.PRODUCTION), onNavigateBack = {}) }
}

@PreviewNavigator
@Composable
private fun Auth0LoginScreenSuccessPreview() {
    AppTheme(isSystemInDarkTheme()) {
        Auth0LoginScreenSuccessPreviewContent()
    }
}

@Composable
public fun Auth0LoginScreenSuccessPreviewContent() {
    // check throws IllegalStateException outside inspection mode, so this public composable fails
    // at once if it is called from real UI.
    check(LocalInspectionMode.current) { "should only be used in preview mode" }
    // Supplies sample flow info wrapped as a completed success, meant to drive the branch that
    // shows DeviceCodeContent.
    Auth0LoginContent(
        LoginViewState(
            deviceCodeFlowInfo = Complete.withSuccess(
                DeviceCodeFlowInfo(
                    userCode = "ABCD-EFGH",
                    deviceCodeLoginUrl = "https://cloud.example/activate",
                    deviceCodeLoginUrlWithCode = "https://auth.example/activate?user_code=ABCD-EFGH",
                    deviceCode = "preview",
                    expiresInSeconds = 900,
                    pollingIntervalSeconds = 5,
                ),
            ),
            environment = Environment.PRODUCTION,
        ),
        onNavigateBack = {},
    )
}
