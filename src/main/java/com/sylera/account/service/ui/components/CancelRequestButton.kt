/*
 * Wraps AccountUiDefaults.ActionButton with a fixed label resource, a Close icon and the test tag
 * "cancel_button", so callers supply only the click handler and, if needed, focus navigation
 * parameters, which otherwise come from rememberFocusNavigationParams().
 */
package com.sylera.account.service.ui.components

import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Close
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.testTag

import com.sylera.account.service.R
import com.sylera.account.ui.AccountUiDefaults
import com.dorritix.realcompose.FocusNavigationParams
import com.dorritix.realcompose.rememberFocusNavigationParams

/** "Cancel request" action button. */
@Composable
fun CancelRequestButton(
    onClick: () -> Unit,
    focusParams: FocusNavigationParams = rememberFocusNavigationParams(),
) {
    AccountUiDefaults.ActionButton(
        textResId = R.string.companion_app_cancel_request,
        onClick = onClick,
        modifier = Modifier.testTag("cancel_button"),
        focusParams = focusParams,
        icon = Icons.Default.Close,
    )
}
