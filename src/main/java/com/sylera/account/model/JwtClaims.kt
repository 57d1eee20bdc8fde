package com.sylera.account.model

import kotlin.time.Instant

/**
 * Parsed user claims extracted from an Auth0 JWT token payload.
 */
data class JwtClaims(
    val sub: String,
    val entitlements: Set<String>,
    val expiry: Instant,
    val displayName: String?,
    val email: String?,
    val workspaceId: String?,
    val picture: String?,
    val tier: String?,
    val deviceId: String? = null,
    val workspaceName: String? = null,
)
