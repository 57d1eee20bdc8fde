package com.sylera.account.model

/**
 * The device's own account: its client id and the name it is shown under.
 */
data class DeviceAccountInfo(
    val id: String,
    val name: String,
)
