package com.sylera.account

// Thrown by [pollDeviceToken] when the device token cannot be obtained.
class DeviceTokenUnavailableException(
    message: String,
    cause: Throwable? = null,
) : Exception(message, cause)
