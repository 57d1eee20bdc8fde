/*
 * Shows a gate card that either guides the user to install and connect a companion phone app or,
 * once connected, asks them to confirm on the phone. The public overload reads the view model's
 * state in a lifecycle-aware way and passes only its isConnected flag to an internal stateless
 * overload, which previews can call directly with fixed values. That one flag picks both the
 * card's action button and its body. When disconnected, the card shows a back button, download
 * text and three steps; when connected, it shows a cancel button and a confirmation message. Sizes
 * and paddings are private constants at the end.
 */
package com.sylera.account.service.ui

import androidx.compose.foundation.isSystemInDarkTheme
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.BoxScope
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.Login
import androidx.compose.material.icons.filled.Bluetooth
import androidx.compose.material.icons.filled.InstallMobile
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.Icon
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.unit.dp
import androidx.lifecycle.compose.collectAsStateWithLifecycle
import com.sylera.account.service.R
import com.sylera.account.service.companion.CompanionViewModel
import com.sylera.account.service.ui.components.CancelRequestButton
import com.sylera.account.ui.AccountUiDefaults
import com.sylera.account.ui.GateScreenCard
import com.dorritix.realcompose.ARText
import com.dorritix.realcompose.PreviewNavigator
import com.dorritix.realcompose.theme.ARTypographyTokens
import com.dorritix.realcompose.theme.AppTheme
import org.koin.androidx.compose.koinViewModel

@Composable
fun CompanionConnectionScreen(
    onNavigateBack: () -> Unit,
    onCancelRequest: () -> Unit,
    viewModel: CompanionViewModel = koinViewModel(),
) {
    // collectAsStateWithLifecycle collects only while the lifecycle is at least started, and the
    // by delegate makes each read return the latest state, so a change in isConnected recomposes
    // the screen.
    val state by viewModel.state.collectAsStateWithLifecycle()

    CompanionConnectionScreen(
        isConnected = state.isConnected,
        onNavigateBack = onNavigateBack,
        onCancelRequest = onCancelRequest,
    )
}

@Composable
internal fun CompanionConnectionScreen(
    isConnected: Boolean,
    onNavigateBack: () -> Unit,
    onCancelRequest: () -> Unit,
) {
    // The actions slot and the body branch on the same flag, so the button and the content shown
    // always match: cancel appears only with the connected message, and back only with the
    // download steps.
    GateScreenCard(
        actions = {
            if (isConnected) {
                CancelRequestButton(onCancelRequest)
            } else {
                AccountUiDefaults.BackButton(onNavigateBack)
            }
        },
    ) {
        if (isConnected) {
            ConnectedContent()
        } else {
            DisconnectedContent()
        }
    }
}

@Composable
private fun BoxScope.DisconnectedContent() {
    // matchParentSize sizes the column to the card without taking part in the Box's own
    // measurement.
    Column(
        modifier = Modifier.matchParentSize().padding(DisconnectedPadding),
        verticalArrangement = Arrangement.Top,
        horizontalAlignment = Alignment.CenterHorizontally,
    ) {
        ARText(
            text = stringResource(R.string.companion_app_download_prompt),
            style = ARTypographyTokens.heading4,
            modifier = Modifier.testTag("companion_download_prompt"),
        )

        ARText(
            text = stringResource(R.string.companion_app_download_url),
            style = ARTypographyTokens.heading2,
            modifier = Modifier.testTag("companion_download_url"),
        )

        Spacer(modifier = Modifier.height(32.dp))

        StepsRow()
    }
}

@Composable
private fun BoxScope.ConnectedContent() {
    Column(
        modifier = Modifier.matchParentSize().padding(ConnectedPadding),
        verticalArrangement = Arrangement.Top,
        horizontalAlignment = Alignment.CenterHorizontally,
    ) {
        ARText(
            text = stringResource(R.string.companion_app_confirm_title),
            style = ARTypographyTokens.heading2,
            modifier = Modifier.testTag("companion_confirm_title"),
        )

        // A weighted spacer takes all height left over in the column, pinning the title to the top
        // and the description to the bottom. This works because matchParentSize gives the column a
        // bounded height.
        Spacer(modifier = Modifier.weight(1f))

        ARText(
            text = stringResource(R.string.companion_app_confirm_description),
            style = ARTypographyTokens.heading4,
            modifier = Modifier.testTag("companion_confirm_description"),
        )
    }
}

@Composable
private fun StepsRow() {
    // The spacing applies between all five children, three steps and two dividers, giving four
    // 24dp gaps.
    Row(
        horizontalArrangement = Arrangement.spacedBy(24.dp),
        verticalAlignment = Alignment.Top,
    ) {
        // Each weight-1 step gets an equal share of the width left after the two 64dp dividers and
        // 96dp of gaps. For example, with 800dp available, each step is (800 - 128 - 96) / 3 =
        // 192dp wide.
        Step(
            modifier = Modifier.weight(1f).testTag("step_install"),
            icon = Icons.Filled.InstallMobile,
            textResId = R.string.companion_app_install_the_app_on_your_phone,
        )
        // The row aligns its children to the top so the step icons line up, but each divider
        // overrides this to sit at the vertical middle of the row.
        StepDivider(modifier = Modifier.align(Alignment.CenterVertically))
        Step(
            modifier = Modifier.weight(1f).testTag("step_connect"),
            icon = Icons.Filled.Bluetooth,
            textResId = R.string.companion_app_connect_your_device,
        )
        StepDivider(modifier = Modifier.align(Alignment.CenterVertically))
        Step(
            modifier = Modifier.weight(1f).testTag("step_login"),
            icon = Icons.AutoMirrored.Filled.Login,
            textResId = R.string.companion_app_log_in_to_ari,
        )
    }
}

@Composable
private fun Step(
    modifier: Modifier = Modifier,
    icon: ImageVector,
    textResId: Int,
) {
    Column(
        verticalArrangement = Arrangement.spacedBy(16.dp),
        horizontalAlignment = Alignment.CenterHorizontally,
        modifier = modifier,
    ) {
        Icon(
            imageVector = icon,
            contentDescription = null,
            modifier = Modifier.size(StepIconSize),
            tint = AppTheme.colors.regularText,
        )
        ARText(
            text = stringResource(textResId),
            style = ARTypographyTokens.paragraphBold,
        )
    }
}

@Composable
private fun StepDivider(modifier: Modifier) {
    // Only the width is set here; the line's thickness and colour come from the divider's
    // defaults.
    HorizontalDivider(
        modifier = modifier.width(StepDividerWidth),
    )
}

// --------------- Previews ---------------

@PreviewNavigator
@Composable
private fun DisconnectedPreview() {
    // Both previews follow the system dark-mode setting, so each can be checked in either theme.
    AppTheme(isDarkThemeEnabled = isSystemInDarkTheme()) {
        CompanionConnectionScreen(
            isConnected = false,
            onNavigateBack = {},
            onCancelRequest = {},
        )
    }
}

@PreviewNavigator
@Composable
private fun ConnectedPreview() {
    AppTheme(isDarkThemeEnabled = isSystemInDarkTheme()) {
        CompanionConnectionScreen(
            isConnected = true,
            onNavigateBack = {},
            onCancelRequest = {},
        )
    }
}

private val StepIconSize = 48.dp
private val StepDividerWidth = 64.dp
/**
 * The disconnected layout uses less top padding than the connected one, leaving room for the
 * prompt, URL, gap and steps row.
 */
private val DisconnectedPadding = PaddingValues(start = 56.dp, top = 32.dp, end = 56.dp, bottom = 16.dp)
private val ConnectedPadding = PaddingValues(horizontal = 72.dp, vertical = 56.dp)
