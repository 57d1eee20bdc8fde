package com.sylera.account.service.auth0

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * Body of a token poll in the device-code flow.
 */
@Serializable
internal data class Auth0DeviceCodeTokenRequest(
    @SerialName("client_id")
    val clientId: String,
    @SerialName("device_code")
    val deviceCode: String,
    @SerialName("grant_type")
    val grantType: String = OAUTH_DEVICE_CODE_GRANT,
)
