package com.sylera.account.bridge

import kotlinx.serialization.Serializable

/**
 * Wire payload for the account bridge. Encoded to JSON by [com.sylera.account.bridge.AccountBridgeParser].
 *
 * Keep this shape stable; add fields with defaults.
 */
@Serializable
internal data class AccountSerializable(
    val device: DeviceAccountInfoSerializable,
    val user: UserAccountInfoSerializable? = null,
    val featureKeys: List<String> = emptyList(),
    val workspace: WorkspaceSerializable? = null,
    val validUntilEpochSeconds: Long,
    val plan: String,
)
