package com.dorritix.shared.blebridge.link.wifi

import com.dorritix.shared.domain.model.SignalStrength
import com.dorritix.shared.domain.model.WifiProtectionType

/**
 * Echo of the selected Wi-Fi on the wire.
 *
 * `protectionType` is optional; null when the producer does not send it.
 */
data class LinkSelectedWifi(
    val ssid: String,
    val signalStrength: SignalStrength = SignalStrength.UNKNOWN,
    val protectionType: WifiProtectionType? = null,
)
