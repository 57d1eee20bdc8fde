package com.sylera.account.service.auth0

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * Request body for the Auth0 Refresh Device JWT endpoint.
 *
 * @param grantType The OAuth grant type (`refresh_token`).
 * @param clientId The Auth0 application client ID.
 * @param refreshToken The refresh token.
 * @param deviceJwt The device JWT to refresh.
 */
@Serializable
public data class Auth0RefreshDeviceJwtRequest(
    @SerialName("grant_type")
    val grantType: String = "refresh_token",
    @SerialName("client_id")
    val clientId: String,
    @SerialName("refresh_token")
    val refreshToken: String,
    @SerialName("device_jwt")
    val deviceJwt: String,
)
