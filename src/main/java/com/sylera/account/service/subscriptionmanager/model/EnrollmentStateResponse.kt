/*
 * Serializable record pairing a device with a workspace, its tier string, and flags for enrollment
 * and pending user confirmation.
 */
package com.sylera.account.service.subscriptionmanager.model

import kotlinx.serialization.Serializable

@Serializable
data class EnrollmentStateResponse(
    val deviceId: String,
    val workspaceId: String,
    val workspaceName: String,
    val tier: String,
    val isDeviceEnrolled: Boolean,
    val needsUserConfirmation: Boolean,
)
