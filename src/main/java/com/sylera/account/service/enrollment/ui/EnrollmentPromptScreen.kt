/*
 * Renders an enrollment prompt as one of four screens, chosen by the type of EnrollmentUiPrompt: a
 * confirmation with decline and accept buttons, a spinner while submitting, and a warning with a
 * single continue button for two refusal cases. All four are built on AccountResultContent by
 * filling its title, icon, description and actions slots. Text comes from string resources
 * formatted with values from the prompt. Two description extensions pick a format depending on
 * whether a workspace name or a plan is null. No state is kept here, and every user choice goes
 * straight out through the callbacks given to EnrollmentPromptScreen.
 */
package com.sylera.account.service.enrollment.ui

import androidx.compose.foundation.isSystemInDarkTheme
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.size
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Close
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.tooling.preview.PreviewParameter
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

import com.sylera.account.service.R
import com.sylera.account.service.enrollment.model.EnrollmentOffer
import com.sylera.account.service.ui.components.AccountResultContent
import com.sylera.account.ui.AccountUiDefaults
import com.sylera.account.ui.textId
import com.dorritix.realcompose.ARText
import com.dorritix.realcompose.PreviewNavigator
import com.dorritix.realcompose.rememberCyclicFocusNavigationParams
import com.dorritix.realcompose.theme.ARTypographyTokens
import com.dorritix.realcompose.theme.AppTheme

/**
 * Side length of the progress indicator on the submitting screen. It is internal, so other code in
 * the module can match it.
 */
internal val IconSize = 64.dp

/**
 * The caller owns the prompt and changes screens by recomposing with a new one. onConfirm receives
 * the offer held by a Confirm prompt, and onAcknowledge serves both warning cases.
 */
@Composable
public fun EnrollmentPromptScreen(
    prompt: EnrollmentUiPrompt,
    onConfirm: (EnrollmentOffer) -> Unit,
    onDecline: () -> Unit,
    onAcknowledge: () -> Unit,
) {
    // Only the Confirm and warning branches receive callbacks, so the Submitting screen offers
    // nothing to tap.
    when (prompt) {
        is EnrollmentUiPrompt.Confirm ->
            ConfirmContent(prompt = prompt, onConfirm = onConfirm, onDecline = onDecline)
        is EnrollmentUiPrompt.Submitting -> SubmittingContent()
        is EnrollmentUiPrompt.EnrolledElsewhere ->
            WarningContent(
                title = stringResource(R.string.enrollment_elsewhere_title),
                description = prompt.description(),
                onAcknowledge = onAcknowledge,
            )
        is EnrollmentUiPrompt.NotPermitted ->
            WarningContent(
                title = stringResource(R.string.enrollment_not_permitted_title),
                description =
                    stringResource(
                        R.string.enrollment_not_permitted_description_format,
                        prompt.workspaceName,
                    ),
                onAcknowledge = onAcknowledge,
            )
    }
}

/**
 * Accept hands the prompt's own offer back through onConfirm, so the caller needs no separate copy
 * of it.
 */
@Composable
private fun ConfirmContent(
    prompt: EnrollmentUiPrompt.Confirm,
    onConfirm: (EnrollmentOffer) -> Unit,
    onDecline: () -> Unit,
) {
    // Two cyclic focus entries are made for the two buttons, with decline taking entry 0 and
    // accept entry 1. Adding or removing a button means changing that count and the indices
    // together.
    AccountResultContent(
        title = {
            ARText(
                text = stringResource(R.string.enrollment_confirm_title),
                style = ARTypographyTokens.heading2,
                modifier = Modifier.testTag("result_title"),
            )
        },
        description = {
            Column(
                verticalArrangement = Arrangement.Center,
                horizontalAlignment = Alignment.CenterHorizontally,
            ) {
                // The workspace name sits above the plan sentence, with a 24 dp gap between them.
                AccountUiDefaults.WorkspaceLabel(prompt.offer.workspaceName)
                Spacer(modifier = Modifier.height(24.dp))
                // This uses heading4 with line height raised to 32 sp, the same style as the
                // warning description, so both screens read alike.
                ARText(
                    text = prompt.description(),
                    style = ARTypographyTokens.heading4.copy(lineHeight = 32.sp),
                    modifier = Modifier.testTag("result_description"),
                )
            }
        },
        actions = {
            val focusItems = rememberCyclicFocusNavigationParams(2, 0)

            AccountUiDefaults.ActionButton(
                textResId = R.string.enrollment_confirm_decline,
                onClick = onDecline,
                modifier = Modifier.testTag("enrollment_decline_button"),
                focusParams = focusItems[0],
                icon = Icons.Default.Close,
            )

            AccountUiDefaults.ActionButton(
                textResId = R.string.enrollment_confirm_accept,
                onClick = { onConfirm(prompt.offer) },
                modifier = Modifier.testTag("enrollment_accept_button"),
                focusParams = focusItems[1],
            )
        },
    )
}

/**
 * Only the title and icon slots are filled, so the screen stays as it is until the caller supplies
 * a different prompt.
 */
@Composable
private fun SubmittingContent() {
    AccountResultContent(
        title = {
            ARText(
                text = stringResource(R.string.loading_description),
                modifier = Modifier.testTag("result_message"),
            )
        },
        icon = {
            CircularProgressIndicator(modifier = Modifier.size(IconSize))
        },
    )
}

/**
 * Shared by EnrolledElsewhere and NotPermitted. The caller resolves both strings, so this
 * composable only lays them out around the warning icon with one continue button bound to
 * onAcknowledge.
 */
@Composable
private fun WarningContent(
    title: String,
    description: String,
    onAcknowledge: () -> Unit,
) {
    AccountResultContent(
        title = {
            ARText(
                text = title,
                style = ARTypographyTokens.heading2,
                modifier = Modifier.testTag("result_title"),
            )
        },
        icon = { WarningIcon() },
        description = {
            ARText(
                text = description,
                style = ARTypographyTokens.heading4.copy(lineHeight = 32.sp),
                modifier = Modifier.testTag("result_description"),
            )
        },
        actions = {
            AccountUiDefaults.ActionButton(
                textResId = R.string.enrollment_continue,
                onClick = onAcknowledge,
                modifier = Modifier.testTag("enrollment_continue_button"),
            )
        },
    )
}

/**
 * Chooses between two formats. With a workspace name such as "Design", the known-workspace format
 * receives "Design" followed by the support_email string. With a null name, only the support
 * string is inserted into the unknown-workspace format.
 */
@Composable
private fun EnrollmentUiPrompt.EnrolledElsewhere.description(): String {
    val supportEmail = stringResource(R.string.support_email)
    // Copying the property into a local lets the null check below smart-cast it to a non-null
    // String for the format argument.
    val enrolledWorkspaceName = enrolledWorkspaceName

    return when {
        enrolledWorkspaceName != null ->
            stringResource(
                R.string.enrollment_elsewhere_known_workspace_description_format,
                enrolledWorkspaceName,
                supportEmail,
            )
        else ->
            stringResource(
                R.string.enrollment_elsewhere_unknown_workspace_description_format,
                supportEmail,
            )
    }
}

/**
 * A null plan yields a fixed sentence. Otherwise the plan's textId is resolved to its own string
 * first, and that text is placed into the known-plan format.
 */
@Composable
private fun EnrollmentUiPrompt.Confirm.description(): String {
    // Binding the plan in the when subject lets the else branch use it as non-null.
    return when (val plan = offer.plan) {
        null -> stringResource(R.string.enrollment_confirm_unknown_plan_description)
        else ->
            stringResource(
                R.string.enrollment_confirm_known_plan_description_format,
                stringResource(plan.textId),
            )
    }
}

/**
 * The preview renders once for each prompt from EnrollmentPromptProvider, using no-op callbacks
 * and a theme that follows the system dark mode.
 */
@PreviewNavigator
@Composable
private fun EnrollmentPromptScreenPreview(
    @PreviewParameter(provider = EnrollmentPromptProvider::class) prompt: EnrollmentUiPrompt,
) {
    AppTheme(isSystemInDarkTheme()) {
        EnrollmentPromptScreen(
            prompt = prompt,
            onConfirm = {},
            onDecline = {},
            onAcknowledge = {},
        )
    }
}
