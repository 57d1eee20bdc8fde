package com.sylera.account.service.enrollment.model

import com.sylera.account.model.SubscriptionPlan

/** An offer for enrolling a device with a workspace. */
data class EnrollmentOffer(
  val deviceId: String,
  val workspaceId: String,
  val workspaceName: String,
  val plan: SubscriptionPlan?,
)
