package com.sylera.account.service.auth0

import kotlinx.serialization.Serializable

/**
 * The device's credentials from the device-register endpoint; [created] is false when the device
 * was registered before.
 */
@Serializable
data class DeviceRegisterResponse(
    val created: Boolean,
    val email: String,
    val password: String,
)
