/*
 * Shows the provisioning progress and failure screen in Compose. The public overload collects the
 * view model's state in a lifecycle-aware way, calls onProvisioned for each provisioned event, and
 * passes the state to a private stateless overload. That overload maps the state to an icon, title
 * and message resource. ProvisioningStage lays these out inside a GateScreenCard, and
 * ProvisioningStageActions supplies the buttons. Preview calls the stateless overload directly for
 * each state that ProvisioningStateProvider supplies.
 */
package com.sylera.account.service.provisioning

import android.content.Intent
import androidx.compose.foundation.Image
import androidx.compose.foundation.isSystemInDarkTheme
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.padding
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.remember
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
import com.dorritix.realcompose.PreviewNavigator
import com.dorritix.realcompose.effect.ObserveAsEvents
import com.dorritix.realcompose.rememberCyclicFocusNavigationParams
import com.dorritix.realcompose.theme.ARTypographyTokens
import com.dorritix.realcompose.theme.AppTheme
import org.koin.compose.viewmodel.koinViewModel

@Composable
public fun ProvisioningScreen(
    onProvisioned: () -> Unit,
    onBack: () -> Unit,
    modifier: Modifier = Modifier,
    viewModel: ProvisioningViewModel = koinViewModel(),
) {
    val state by viewModel.state.collectAsStateWithLifecycle()
    // Provisioned events arrive on their own stream, separate from state, so completion is
    // signalled by each emission and is not read from the rendered state.
    ObserveAsEvents(viewModel.provisionedEvents) { onProvisioned() }
    // The theme is applied here around the stateless overload, so Preview, which calls that
    // overload directly, has to wrap it in AppTheme itself.
    AppTheme {
        ProvisioningScreen(
            state = state,
            onBack = onBack,
            modifier = modifier,
        )
    }
}

@Composable
private fun ProvisioningScreen(
    state: ProvisioningUiState,
    onBack: () -> Unit,
    modifier: Modifier = Modifier,
) {
    // These when expressions have no else branch, so they must be exhaustive. Any Failed subtype
    // matched by the is-check gets the warning icon. The title and message mappings below name
    // each object, so a new state will not compile until both mappings handle it.
    val iconRes = when (state) {
        ProvisioningUiState.Connecting,
        ProvisioningUiState.TakingLonger,
        -> R.drawable.account_ic_cloud_queue

        is ProvisioningUiState.Failed -> R.drawable.account_ic_warning_amber
    }
    val title = when (state) {
        ProvisioningUiState.Connecting -> R.string.account_provisioning_title
        ProvisioningUiState.TakingLonger -> R.string.account_provisioning_taking_longer_title
        // NoNetwork and NoInternet share one title but get different messages below.
        ProvisioningUiState.Failed.NoInternet,
        ProvisioningUiState.Failed.NoNetwork,
        -> R.string.account_provisioning_failed_title

        ProvisioningUiState.Failed.RebootRequired -> R.string.account_provisioning_restart_title
        ProvisioningUiState.Failed.ContactSupport -> R.string.account_provisioning_support_title
    }
    val message = when (state) {
        ProvisioningUiState.Connecting -> R.string.account_provisioning_message
        ProvisioningUiState.TakingLonger -> R.string.account_provisioning_taking_longer_message
        ProvisioningUiState.Failed.NoNetwork -> R.string.account_provisioning_no_network_message
        ProvisioningUiState.Failed.NoInternet -> R.string.account_provisioning_no_internet_message
        ProvisioningUiState.Failed.RebootRequired -> R.string.account_provisioning_restart_message
        ProvisioningUiState.Failed.ContactSupport -> R.string.account_provisioning_support_message
    }
    ProvisioningStage(
        iconRes = iconRes,
        titleRes = title,
        messageRes = message,
        modifier = modifier,
        actions = { ProvisioningStageActions(state = state, onBack = onBack) },
    )
}

@Composable
private fun ProvisioningStageActions(
    state: ProvisioningUiState,
    onBack: () -> Unit,
) {
    val context = LocalContext.current
    // Only the two connectivity failures offer the get-connected action. Connecting, TakingLonger,
    // RebootRequired and ContactSupport show only the back button.
    val showGetConnected = when (state) {
        ProvisioningUiState.Failed.NoNetwork,
        ProvisioningUiState.Failed.NoInternet,
        -> true

        ProvisioningUiState.Connecting,
        ProvisioningUiState.TakingLonger,
        ProvisioningUiState.Failed.ContactSupport,
        ProvisioningUiState.Failed.RebootRequired,
        -> false
    }

    // The count matches the number of buttons emitted: 2 for NoNetwork or NoInternet, 1 otherwise.
    // Index 1 exists only when the count is 2, which is why it is read only inside the
    // showGetConnected branch.
    val buttonFocusNavigationParams = rememberCyclicFocusNavigationParams(
        count = if (showGetConnected) 2 else 1,
    )

    // The back button always takes focus slot 0, whichever state is shown.
    AccountUiDefaults.BackButton(
        onClick = onBack,
        focusParams = buttonFocusNavigationParams[0],
    )
    if (showGetConnected) {
        // The click lambda is remembered per context, so it keeps the same instance across
        // recompositions. FLAG_ACTIVITY_NEW_TASK lets the launch work from a context that is not
        // an Activity.
        AccountUiDefaults.ActionButton(
            textResId = R.string.account_connection_get_connected,
            onClick = remember(context) {
                { context.launchGetConnected(Intent.FLAG_ACTIVITY_NEW_TASK) }
            },
            modifier = Modifier.testTag("get_connected_button"),
            focusParams = buttonFocusNavigationParams[1],
        )
    }
}

/**
 * Stateless layout shared by every state, with an icon, title and message stacked and centred. The
 * optional actions slot is passed unchanged to GateScreenCard.
 */
@Composable
private fun ProvisioningStage(
    iconRes: Int,
    titleRes: Int,
    messageRes: Int,
    modifier: Modifier = Modifier,
    actions: (@Composable RowScope.() -> Unit)? = null,
) {
    GateScreenCard(
        modifier = modifier,
        actions = actions,
    ) {
        Column(
            modifier = Modifier.padding(horizontal = 64.dp),
            verticalArrangement = Arrangement.spacedBy(24.dp),
            horizontalAlignment = Alignment.CenterHorizontally,
        ) {
            // A null contentDescription means accessibility services skip the icon, and the title
            // and message carry the state. The test tags let UI tests find each element.
            Image(
                painter = painterResource(iconRes),
                contentDescription = null,
                modifier = Modifier.testTag("provisioning_icon"),
            )
            ARText(
                text = stringResource(titleRes),
                style = ARTypographyTokens.heading2,
                modifier = Modifier.testTag("provisioning_title"),
            )
            // The message uses heading4 with its line height raised to 32.sp.
            ARText(
                text = stringResource(messageRes),
                style = ARTypographyTokens.heading4.copy(lineHeight = 32.sp),
                modifier = Modifier.testTag("provisioning_message"),
            )
        }
    }
}

/**
 * Only the state half of each provider pair is rendered. The theme follows the system dark-mode
 * setting.
 */
@PreviewNavigator
@Composable
private fun Preview(
    @PreviewParameter(ProvisioningStateProvider::class) state: Pair<String, ProvisioningUiState>,
) {
    AppTheme(isSystemInDarkTheme()) {
        ProvisioningScreen(state = state.second, onBack = {})
    }
}
