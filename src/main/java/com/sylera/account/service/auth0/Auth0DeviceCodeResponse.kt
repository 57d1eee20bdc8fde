package com.sylera.account.service.auth0

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * Auth0's answer to a device-code request (RFC 8628): the codes, the login URL with the user code
 * in it, and how long and how often to poll, in seconds.
 */
@Serializable
data class Auth0DeviceCodeResponse(
    @SerialName("device_code")
    val deviceCode: String,
    @SerialName("user_code")
    val userCode: String,
    @SerialName("verification_uri_complete")
    val deviceCodeLoginUrlWithCode: String,
    @SerialName("expires_in")
    val expiresIn: Long,
    val interval: Long,
)
