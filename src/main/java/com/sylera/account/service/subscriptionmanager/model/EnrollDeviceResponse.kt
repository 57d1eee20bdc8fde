/*
 * Serializable enrollment result carrying deviceId, workspaceId and an alreadyEnrolled flag.
 */
package com.sylera.account.service.subscriptionmanager.model

import kotlinx.serialization.Serializable

@Serializable
data class EnrollDeviceResponse(
    val deviceId: String,
    val workspaceId: String,
    val alreadyEnrolled: Boolean
)
