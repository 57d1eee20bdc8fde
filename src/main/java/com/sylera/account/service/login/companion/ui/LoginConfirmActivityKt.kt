/*
 * Renders the confirm screen shown while a login waits for device confirmation: a title, a
 * subtitle naming the account, and Yes/Cancel buttons. ConfirmContent holds no state of its own.
 * The caller supplies the LoginState and receives the onYes, onCancel and onLeftAwaiting
 * callbacks. Once the state leaves AwaitingDeviceConfirm, the effect reports it and the body
 * renders nothing.
 */
package com.sylera.account.service.login.companion.ui

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.Button
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.unit.dp
import com.sylera.account.service.R
import com.dorritix.realcompose.ARAppContainer
import com.dorritix.realcompose.PreviewArc
import com.dorritix.shared.domain.model.login.LoginState

/**
 * Pure content of the confirm screen.
 */
@Composable
fun ConfirmContent(
    state: LoginState,
    onYes: () -> Unit,
    onCancel: () -> Unit,
    onLeftAwaiting: () -> Unit,
) {
    // Notify the host as soon as the state is no longer AwaitingDeviceConfirm.
    LaunchedEffect(state) {
        // The effect is keyed on state, so it runs on first composition and again whenever state
        // changes by equality. If the first state is not AwaitingDeviceConfirm, onLeftAwaiting
        // fires at once.
        if (state !is LoginState.AwaitingDeviceConfirm) onLeftAwaiting()
    }

    // Render nothing once the state has left AwaitingDeviceConfirm.
    val c = state as? LoginState.AwaitingDeviceConfirm ?: return

    Column(
        modifier = Modifier
            .fillMaxSize()
            .padding(32.dp),
        verticalArrangement = Arrangement.Center,
        horizontalAlignment = Alignment.CenterHorizontally,
    ) {
        // The test tags on this screen are the handles Compose UI tests use to find nodes, so
        // renaming one breaks lookups by that tag.
        Text(
            text = stringResource(R.string.companion_confirm_title),
            modifier = Modifier.testTag("confirm_title"),
            style = MaterialTheme.typography.headlineMedium,
        )
        Spacer(Modifier.height(12.dp))
        // The format arguments are passed as displayName first, then email, so the resource's
        // placeholders must expect that order.
        Text(
            text = stringResource(R.string.companion_confirm_subtitle_format, c.displayName.value, c.email.value),
            modifier = Modifier.testTag("confirm_subtitle"),
            style = MaterialTheme.typography.bodyLarge,
        )
        Spacer(Modifier.height(32.dp))

        Row(horizontalArrangement = Arrangement.spacedBy(16.dp)) {
            // Each tap calls onYes directly, so the caller decides what a repeated tap does.
            Button(
                onClick = onYes,
                modifier = Modifier.testTag("confirm_yes_button"),
            ) {
                Text(stringResource(R.string.companion_confirm_yes))
            }
            Button(
                onClick = onCancel,
                modifier = Modifier.testTag("confirm_cancel_button"),
            ) {
                Text(stringResource(R.string.companion_confirm_cancel))
            }
        }
    }
}

@PreviewArc
@Composable
private fun ConfirmContentPreview() {
    ARAppContainer {
    }
}
