/*
 * Carries one account's identity, workspace, token and entitlement details as a plain value; only
 * name, type, entitlements and hasRefreshToken are always present, every other field may be null.
 */
package com.sylera.account.service.debug

@Suppress("LongParameterList")
internal data class AccountInfo(
    val name: String,
    val displayName: String?,
    val email: String?,
    val sub: String?,
    val deviceId: String?,
    val workspaceId: String?,
    val workspaceName: String?,
    val tier: String?,
    val jwt: String?,
    val type: String,
    val entitlements: Set<String>,
    val jwtExpiry: Long?,
    val hasRefreshToken: Boolean,
)
