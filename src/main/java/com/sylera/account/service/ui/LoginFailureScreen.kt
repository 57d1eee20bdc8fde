/*
 * Turns a failed login result into an icon, a localized title and an optional description, then
 * shows them in a result layout with Cancel and Restart buttons. LoginFailureScreen reads the
 * current Resources and passes the failure through toUi, which picks the drawable and resolves
 * every string up front. For a Denied result, the two DenyReason helpers choose the title and
 * description text. The resolved values are then wrapped as composable slots for
 * LoginFailureContent, which places both action buttons inside AccountResultContent and gives them
 * a shared cyclic focus setup.
 */
package com.sylera.account.service.ui

import android.content.res.Resources
import androidx.compose.foundation.Image
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Refresh
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalResources
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.unit.sp
import com.sylera.account.service.R
import com.sylera.account.service.login.LoginResult
import com.sylera.account.service.ui.components.AccountResultContent
import com.sylera.account.service.ui.components.CancelRequestButton
import com.sylera.account.ui.AccountUiDefaults
import com.dorritix.realcompose.ARText
import com.dorritix.realcompose.FocusNavigationParams
import com.dorritix.realcompose.rememberCyclicFocusNavigationParams
import com.dorritix.realcompose.theme.ARTypographyTokens
import com.dorritix.shared.domain.model.login.DenyReason

/**
 * Shows a localized icon, headline and optional description for a failed login,
 * with Cancel and Restart actions.
 */
@Composable
fun LoginFailureScreen(
    failure: LoginResult.Failure,
    onCancel: () -> Unit,
    onRestart: () -> Unit,
) {
    // Strings are resolved here, on each recomposition, against LocalResources.current, so a
    // configuration change such as a locale switch picks up new text without extra state.
    val content = failure.toUi(LocalResources.current)
    LoginFailureContent(
        icon = {
            Image(
                painter = painterResource(content.iconRes),
                contentDescription = null,
                modifier = Modifier.testTag("result_icon"),
            )
        },
        title = {
            ARText(
                text = content.title,
                style = ARTypographyTokens.heading2,
                modifier = Modifier.testTag("result_title"),
            )
        },
        description = content.description?.let {{
            // When the mapped description is null, as it is for TimedOut, the let yields null and
            // the description slot is left empty.
            ARText(
                text = it,
                style = ARTypographyTokens.heading4.copy(lineHeight = 32.sp),
                modifier = Modifier.testTag("result_description"),
            )
        }},
        onCancel = onCancel,
        onRestart = onRestart,
    )
}

/**
 * Receives the three content slots already built by LoginFailureScreen and owns only the layout of
 * the action row.
 */
@Composable
private fun LoginFailureContent(
    icon: @Composable () -> Unit,
    title: @Composable () -> Unit,
    description: @Composable (() -> Unit)? = null,
    onCancel: () -> Unit,
    onRestart: () -> Unit,
) {
    AccountResultContent(
        title = title,
        icon = icon,
        description = description,
    ) {
        // Focus cycles between the two action buttons
        val focusParams = rememberCyclicFocusNavigationParams(2, 1)
        // Cancel takes the first focus entry and Restart the second, so the indices used here must
        // stay within what the call above returns.
        CancelRequestButton(
            onCancel,
            focusParams[0],
        )
        // The button order here also sets the order in which focus moves between the two actions.
        RestartLoginButton(
            onRestart,
            focusParams[1],
        )
    }
}

@Composable
private fun RestartLoginButton(
    onClick: () -> Unit,
    focusParams: FocusNavigationParams,
) {
    // The test tag "restart_button" matches the result_* tags above, which lets UI tests find each
    // part of the screen.
    AccountUiDefaults.ActionButton(
        textResId = R.string.auth0_restart_login,
        onClick = onClick,
        modifier = Modifier.testTag("restart_button"),
        focusParams = focusParams,
        icon = Icons.Default.Refresh,
    )
}

/**
 * The when has no else branch, so adding a new Failure subtype stops compilation until it gets its
 * own mapping here.
 */
private fun LoginResult.Failure.toUi(resources: Resources): FailureUi = when (this) {
    LoginResult.TimedOut ->
        FailureUi(
            iconRes = R.drawable.auth0_error_time_out,
            title = resources.getString(R.string.auth0_login_timed_out_title),
            description = null,
        )
    // Error and Denied both use the cancel drawable, so only their text tells them apart.
    LoginResult.Error ->
        FailureUi(
            iconRes = R.drawable.auth0_error_cancel,
            title = resources.getString(R.string.auth0_login_error_title),
            description = resources.getString(R.string.auth0_login_error_description),
        )
    // PhoneDeclined is the only case with both its own title and its own description that are not
    // shared with another result.
    LoginResult.PhoneDeclined ->
        FailureUi(
            iconRes = R.drawable.auth0_error_phone_declined,
            title = resources.getString(R.string.auth0_login_phone_declined_error_title),
            description = resources.getString(R.string.auth0_login_phone_declined_error_description),
        )
    // PhoneUnreachable has its own title but reuses the generic error description from the Error
    // case.
    LoginResult.PhoneUnreachable ->
        FailureUi(
            iconRes = R.drawable.auth0_error_phone_unreachable,
            title = resources.getString(R.string.auth0_login_phone_unreachable_error_title),
            description = resources.getString(R.string.auth0_login_error_description),
        )
    is LoginResult.Denied ->
        FailureUi(
            iconRes = R.drawable.auth0_error_cancel,
            title = reason.titleRes(resources),
            description = reason.descriptionRes(resources),
        )
}

/**
 * Returns the resolved string, not a resource id, and several reasons share one title. For
 * example, InvalidPairingCode and PairingScopeForbiddenOnRefresh both map to the pairing restart
 * title.
 */
private fun DenyReason.titleRes(resources: Resources): String = resources.getString(
    when (this) {
        DenyReason.EmailNotVerified -> R.string.auth0_deny_email_not_verified_title
        DenyReason.InvalidPairingCode,
        DenyReason.PairingScopeForbiddenOnRefresh -> R.string.auth0_deny_pairing_restart_title
        DenyReason.DeviceUnassigned -> R.string.auth0_deny_device_unassigned_title
        // A failed entitlements check and a failed workspace check are shown to the user as the
        // same service unavailable title.
        DenyReason.EntitlementsUnavailable,
        DenyReason.WorkspaceCheckUnavailable -> R.string.auth0_deny_service_unavailable_title
        DenyReason.AccountLinkInconsistency -> R.string.auth0_deny_account_link_title
        DenyReason.WorkspaceScopeInvalid -> R.string.auth0_deny_workspace_scope_title
        DenyReason.WorkspaceAccessDenied -> R.string.auth0_deny_workspace_access_title
        DenyReason.ProvisionDenied -> R.string.auth0_deny_provision_title
        DenyReason.EntitlementsMisconfigured -> R.string.auth0_deny_misconfigured_title
        DenyReason.WorkspaceSwapForbiddenOnDeviceToken -> R.string.auth0_deny_workspace_swap_title
    },
)

/**
 * Groups reasons exactly as titleRes does, so any change to a grouping has to be made in both
 * functions to keep each title paired with its description.
 */
private fun DenyReason.descriptionRes(resources: Resources): String = when (this) {
    DenyReason.EmailNotVerified ->
        resources.getString(R.string.auth0_deny_email_not_verified_description)
    DenyReason.InvalidPairingCode,
    DenyReason.PairingScopeForbiddenOnRefresh ->
        resources.getString(R.string.auth0_deny_pairing_restart_description)
    DenyReason.DeviceUnassigned ->
        resources.getString(R.string.auth0_deny_device_unassigned_description)
    DenyReason.EntitlementsUnavailable,
    DenyReason.WorkspaceCheckUnavailable ->
        resources.getString(R.string.auth0_deny_service_unavailable_description)
    DenyReason.AccountLinkInconsistency ->
        resources.getString(R.string.auth0_deny_account_link_description)
    DenyReason.WorkspaceScopeInvalid ->
        resources.getString(R.string.auth0_deny_workspace_scope_description)
    // This resource is a format string whose placeholder is filled with the support_email string,
    // so the text must keep a matching format specifier.
    DenyReason.WorkspaceAccessDenied ->
        resources.getString(
            R.string.auth0_deny_workspace_access_description_format,
            resources.getString(R.string.support_email),
        )
    // ProvisionDenied follows the same support email formatting as WorkspaceAccessDenied, but uses
    // its own format string.
    DenyReason.ProvisionDenied ->
        resources.getString(
            R.string.auth0_deny_provision_description_format,
            resources.getString(R.string.support_email),
        )
    DenyReason.EntitlementsMisconfigured ->
        resources.getString(R.string.auth0_deny_misconfigured_description)
    DenyReason.WorkspaceSwapForbiddenOnDeviceToken ->
        resources.getString(R.string.auth0_deny_workspace_swap_description)
}
