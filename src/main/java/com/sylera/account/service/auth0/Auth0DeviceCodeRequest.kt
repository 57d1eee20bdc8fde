/*
 * Request body for the device-code call; scope falls back to the standard sign-in scopes when not
 * given.
 */
package com.sylera.account.service.auth0

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

@Serializable
internal data class Auth0DeviceCodeRequest(
    @SerialName("client_id") val clientId: String,
    val scope: String = "openid profile email offline_access",
    val audience: String,
)
