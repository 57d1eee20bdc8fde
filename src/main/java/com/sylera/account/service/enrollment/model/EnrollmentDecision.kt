package com.sylera.account.service.enrollment.model

/**
 * The outcome of evaluating an [EnrollmentOffer].
 */
sealed interface EnrollmentDecision {

  /** The offer can be enrolled automatically, without asking the wearer. */
  data class EnrollWithoutPrompt(val offer: EnrollmentOffer) : EnrollmentDecision

  /** The offer can be enrolled after explicitly asking the wearer for permission */
  data class EnrollWithPrompt(val offer: EnrollmentOffer) : EnrollmentDecision

  /** No enrolment exercise is applicable anymore */
  data object NoAction : EnrollmentDecision
}
