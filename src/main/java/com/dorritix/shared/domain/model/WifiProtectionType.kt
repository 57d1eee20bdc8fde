/*
 * Serializable WiFi protection kinds; isProtected() treats every value except NONE as protected.
 */
package com.dorritix.shared.domain.model

import kotlinx.serialization.Serializable

@Serializable
enum class WifiProtectionType {
    WEP,
    WPA_PSK,
    WPA_EAP,
    NONE
}
