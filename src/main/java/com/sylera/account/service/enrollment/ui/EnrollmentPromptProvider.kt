/*
 * Supplies sample prompts for Compose previews and gives each preview a readable label. All
 * samples reuse one offer built from fixed values.
 */
package com.sylera.account.service.enrollment.ui

import androidx.compose.ui.tooling.preview.PreviewParameterProvider

import com.sylera.account.model.SubscriptionPlan
import com.sylera.account.service.enrollment.model.EnrollmentOffer

internal class EnrollmentPromptProvider : PreviewParameterProvider<EnrollmentUiPrompt> {
  private val workspaceName = "Acme Corp"
  private val offer =
    EnrollmentOffer(
      deviceId = "NAV-1234567",
      workspaceId = "3f1c1b6e-5a4f-4f6a-9a0e-6f1f9f1c1b6e",
      workspaceName = workspaceName,
      plan = SubscriptionPlan.Pro,
    )

  /**
   * Includes a Confirm without a plan and an EnrolledElsewhere without a workspace name, so both
   * null branches get previewed.
   */
  override val values: Sequence<EnrollmentUiPrompt> =
    sequenceOf(
      EnrollmentUiPrompt.Confirm(offer),
      EnrollmentUiPrompt.Confirm(offer.copy(plan = null)),
      EnrollmentUiPrompt.Submitting,
      EnrollmentUiPrompt.EnrolledElsewhere(workspaceName),
      EnrollmentUiPrompt.EnrolledElsewhere(null),
      EnrollmentUiPrompt.NotPermitted(offer.workspaceName),
    )

  /**
   * Confirm shows its plan or "unknown plan", EnrolledElsewhere says whether the name is known,
   * and other prompts fall back to their class name.
   */
  override fun getDisplayName(index: Int): String? =
    values.elementAt(index).let { prompt ->
      when (prompt) {
        is EnrollmentUiPrompt.Confirm -> "Confirm ${prompt.offer.plan ?: "unknown plan"}"
        is EnrollmentUiPrompt.EnrolledElsewhere ->
          "EnrolledElsewhere ${if (prompt.enrolledWorkspaceName != null) "known" else "unknown"} workspace"
        else -> prompt::class.simpleName
      }
    }
}
