/*
 * Keeps composable lambdas as top-level values that can be passed as content slots. One draws
 * ConfirmContent in the awaiting-device-confirmation state with redacted sample name and email.
 * The other two draw the confirm and cancel labels from string resources.
 */
@file:Suppress("unused")

package com.sylera.account.service.login.companion.ui

import androidx.compose.foundation.layout.BoxScope
import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.res.stringResource
import com.sylera.account.service.R
import com.dorritix.shared.domain.model.Redacted
import com.dorritix.shared.domain.model.login.LoginState

/**
 * All three callbacks are empty lambdas, so nothing this rendering shows can trigger any action.
 */
internal val confirmContentPreview: @Composable BoxScope.() -> Unit = { ConfirmContent(LoginState.AwaitingDeviceConfirm(Redacted("Jane Doe"), Redacted("jane@example.com")), {}, {}, {}) }

internal val confirmButtonLabel: @Composable RowScope.() -> Unit = { Text(text = stringResource(id = R.string.companion_confirm_yes)) }

internal val cancelButtonLabel: @Composable RowScope.() -> Unit = { Text(text = stringResource(id = R.string.companion_confirm_cancel)) }
