package com.sylera.account.service.auth0

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * Tokens that Auth0's token endpoint (or the browser login) hands back; [expiresIn] is in seconds.
 */
@Serializable
data class Auth0TokenResponse(
    @SerialName("access_token")
    val accessToken: String,
    @SerialName("expires_in")
    val expiresIn: Long,
    @SerialName("refresh_token")
    val refreshToken: String? = null,
    @SerialName("id_token")
    val idToken: String? = null,
)
