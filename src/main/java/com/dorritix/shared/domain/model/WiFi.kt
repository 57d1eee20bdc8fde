package com.dorritix.shared.domain.model

import kotlinx.serialization.Serializable

@Serializable
data class WiFi(
    val ssid: String,
    val strength: SignalStrength,
    val protectionType: WifiProtectionType,
    // ID of the known network; null when the network is not known.
    val networkId: Int? = null
) {
    /**
     * Derived only from networkId, so any non-null ID, including zero, counts as known.
     */
    val isKnown: Boolean get() = networkId != null
}

/**
 * Every type but NONE counts as protected, including WEP.
 */
fun WifiProtectionType.isProtected(): Boolean = this != WifiProtectionType.NONE
