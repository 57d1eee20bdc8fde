package com.sylera.account.service.enrollment.ui

import com.sylera.account.service.enrollment.model.EnrollmentOffer

/**
 * What the enrollment prompt shows after a login.
 */
sealed interface EnrollmentUiPrompt {
    /** Asks the wearer to enroll the device with the [offer]'s workspace. */
    data class Confirm(val offer: EnrollmentOffer) : EnrollmentUiPrompt

    /** The enrollment is being sent. */
    data object Submitting : EnrollmentUiPrompt

    /** The device is enrolled with another workspace, named when known. */
    data class EnrolledElsewhere(val enrolledWorkspaceName: String?) : EnrollmentUiPrompt

    /** The workspace does not let this device enroll. */
    data class NotPermitted(val workspaceName: String) : EnrollmentUiPrompt
}
