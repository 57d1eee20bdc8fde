/*
 * Serializable logout request for a user cloud id, where the workspace may be omitted and then
 * defaults to null.
 */
package com.sylera.account.service.subscriptionmanager.model

import kotlinx.serialization.Serializable

@Serializable
data class UserLogoutRequest(
    val userCloudId: String,
    val workspace: String? = null,
)
