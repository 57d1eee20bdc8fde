/*
 * Shows composable content only while the view model reports a connection, and an error card
 * otherwise. InternetGuard collects the view model's state and picks a branch. The error branch
 * passes through InternetScreen into InternetStage, which draws a warning icon, a fixed title and
 * the state's own message inside GateScreenCard. InternetActions supplies the card's two buttons:
 * one calls onBack and the other calls launchGetConnected. Test tags on each element let UI tests
 * find them.
 */
package com.sylera.account.service.internet

import android.content.Intent
import androidx.compose.foundation.Image
import androidx.compose.foundation.isSystemInDarkTheme
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.padding
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.tooling.preview.PreviewParameter
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.lifecycle.compose.collectAsStateWithLifecycle
import com.sylera.account.service.R
import com.sylera.account.ui.AccountUiDefaults
import com.sylera.account.ui.GateScreenCard
import com.sylera.ipc.app.launchGetConnected
import com.dorritix.realcompose.ARText
import com.dorritix.realcompose.rememberCyclicFocusNavigationParams
import com.dorritix.realcompose.PreviewNavigator
import com.dorritix.realcompose.theme.ARTypographyTokens
import com.dorritix.realcompose.theme.AppTheme
import kotlin.Pair
import org.koin.compose.viewmodel.koinViewModel

@Composable
fun InternetGuard(
    onBack: () -> Unit,
    viewModel: InternetViewModel = koinViewModel(),
    content: @Composable () -> Unit = {},
) {
    // Collection pauses while the lifecycle is below STARTED, and each new state triggers
    // recomposition.
    val state by viewModel.state.collectAsStateWithLifecycle()
    // Binding the delegated value to a local lets the Error branch smart-cast it and read its
    // message.
    when (val currentState = state) {
        is InternetUiState.Error -> InternetScreen(currentState, onBack)
        // Content is composed only in this branch, so a switch to Error removes it from
        // composition and drops its remembered state.
        InternetUiState.Connected -> content()
    }
}

@Composable
private fun InternetScreen(
    state: InternetUiState.Error,
    onBack: () -> Unit,
    modifier: Modifier = Modifier,
) {
    InternetStage(modifier, state) { InternetActions(onBack) }
}

@Composable
private fun InternetActions(onBack: () -> Unit) {
    val context = LocalContext.current
    // The count of 2 matches the two buttons destructured here, each getting its own focus
    // parameters.
    val (back, getConnected) = rememberCyclicFocusNavigationParams(2)

    AccountUiDefaults.BackButton(onBack, focusParams = back)

    AccountUiDefaults.ActionButton(
        textResId = R.string.account_connection_get_connected,
        onClick = { context.launchGetConnected(Intent.FLAG_ACTIVITY_NEW_TASK) },
        modifier = Modifier.testTag("get_connected_button"),
        focusParams = getConnected,
    )
}

@Composable
private fun InternetStage(
    modifier: Modifier = Modifier,
    state: InternetUiState.Error,
    actions: (@Composable RowScope.() -> Unit)? = null,
) {
    GateScreenCard(modifier = modifier, actions = actions) {
        Column(
            modifier = Modifier.padding(horizontal = 64.dp),
            verticalArrangement = Arrangement.spacedBy(24.dp),
            horizontalAlignment = Alignment.CenterHorizontally,
        ) {
            // A null description marks the icon as decorative, since the title text carries the
            // meaning.
            Image(
                painter = painterResource(R.drawable.account_ic_warning_amber),
                contentDescription = null,
                modifier = Modifier.testTag("internet_icon"),
            )
            ARText(
                stringResource(R.string.account_connection_failed_title),
                style = ARTypographyTokens.heading2,
                modifier = Modifier.testTag("internet_title"),
            )
            // Each Error instance supplies its own message, and the line height is raised to 32sp
            // for text that wraps.
            ARText(
                stringResource(state.messageResId),
                style = ARTypographyTokens.heading4.copy(lineHeight = 32.sp),
                modifier = Modifier.testTag("internet_message"),
            )
        }
    }
}

@PreviewNavigator
@Composable
private fun Preview(
    @PreviewParameter(InternetUiStateProvider::class) state: Pair<String, InternetUiState.Error>,
) {
    // The preview follows system dark mode and renders only the Error half of each provided pair.
    AppTheme(isDarkThemeEnabled = isSystemInDarkTheme()) { InternetScreen(state.second, onBack = {}) }
}
