/*
 * Closed set of enrolment outcomes for exhaustive when matching; only EnrolledElsewhere carries
 * data, a workspace name that may be null.
 */
package com.sylera.account.service.enrollment.model

sealed interface EnrollmentResult {
  data object Enrolled : EnrollmentResult

  data class EnrolledElsewhere(val workspaceName: String?) : EnrollmentResult

  data object NotPermitted : EnrollmentResult

  data object Unavailable : EnrollmentResult

  data object Failed : EnrollmentResult
}
