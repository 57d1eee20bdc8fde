package com.sylera.account.bridge

import kotlinx.serialization.Serializable

/**
 * Wire payload for the account bridge. Encoded to JSON by [com.sylera.account.bridge.AccountBridgeParser].
 *
 * Keep this shape stable; add fields with defaults.
 */
@Serializable
data class AccountSerializable(
    val device: DeviceAccountInfoSerializable,
    val user: UserAccountInfoSerializable? = null,
    val featureKeys: List<String> = emptyList(),
    val workspace: WorkspaceSerializable? = null,
    val validUntilEpochSeconds: Long,
    val plan: String,
)

@Serializable
data class DeviceAccountInfoSerializable(
    val id: String,
    val name: String,
)

@Serializable
data class UserAccountInfoSerializable(
    val id: String,
    val name: String,
    val email: String? = null,
    val avatarUrl: String? = null,
)

@Serializable
data class WorkspaceSerializable(
    val id: String,
    val name: String? = null,
)
