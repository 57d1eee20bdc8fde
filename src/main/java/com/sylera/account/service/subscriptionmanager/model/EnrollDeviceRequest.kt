/*
 * Serializable holder of the workspaceId and userCloudId for device enrollment.
 */
package com.sylera.account.service.subscriptionmanager.model

import kotlinx.serialization.Serializable

@Serializable
 data class EnrollDeviceRequest(val workspaceId: String, val userCloudId: String)
