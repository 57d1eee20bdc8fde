@file:JvmName("ARDeviceIPKt")

package com.dorritix.shared.domain.model

import com.dorritix.shared.domain.model.p2p.P2pConnectionType

/**
 * Returns the ARDevice IP address for the given P2P connection type.
 * Returns null when [ARDeviceIP] is null.
 */
fun ARDeviceIP?.getP2pIP(connectionType: P2pConnectionType): String? {
    val ipInfo = this ?: return null
    // With no else branch, a new connection type stops compilation until mapped here; every
    // WiFiDirect instance maps alike.
    return when (connectionType) {
        P2pConnectionType.Hotspot -> ipInfo.hotspotIp
        P2pConnectionType.Network -> ipInfo.networkIp
        is P2pConnectionType.WiFiDirect -> ipInfo.wifiDirectIp
    }
}
