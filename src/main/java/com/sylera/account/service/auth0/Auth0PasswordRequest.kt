/*
 * Request body for the OAuth2 password grant, serialized with snake_case wire names for grant type
 * and client id.
 */
package com.sylera.account.service.auth0

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * Callers supply client id, username, password and audience, while grant type and scope have
 * defaults.
 */
@Serializable
data class Auth0PasswordRequest(
    @SerialName("grant_type")
    val grantType: String = "password",
    @SerialName("client_id")
    val clientId: String,
    val username: String,
    val password: String,
    val audience: String,
    val scope: String = "openid profile email offline_access"
)
