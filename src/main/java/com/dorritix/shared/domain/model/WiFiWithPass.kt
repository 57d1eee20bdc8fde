package com.dorritix.shared.domain.model

/** WiFi network together with its password. */
data class WiFiWithPass(
    val wifi: WiFi,
    val password: String
)
