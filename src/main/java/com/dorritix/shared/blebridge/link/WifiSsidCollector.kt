/*
 * Turns each reported Wi-Fi SSID into the link's selected network state: null clears it, the same
 * SSID keeps the existing entry, and a new SSID builds one with the current signal strength. Only
 * when the SSID changed is the protection type then fetched and stored.
 */
package com.dorritix.shared.blebridge.link

import com.dorritix.shared.blebridge.link.wifi.LinkSelectedWifi
import kotlinx.coroutines.flow.FlowCollector
import kotlinx.coroutines.flow.update

private class WifiSsidCollector(private val impl: LinkImpl) : FlowCollector<String?> {
    override suspend fun emit(value: String?) {
        val newSsid = value
        val previousValue = impl._wifi.value.data
        impl._wifi.update {
            LateValue.Loaded(
                when (newSsid) {
                    null -> null
                    // Reusing the previous entry keeps its already fetched protection type.
                    previousValue?.ssid -> previousValue
                    else -> LinkSelectedWifi(
                        ssid = newSsid,
                        signalStrength = impl._wifiSignalStrength.value
                    )
                }
            )
        }

        // Protection type is only looked up again when the network changed
        if (previousValue?.ssid != newSsid) {
            impl.getCurrentWifiProtection()
                .onSuccess { protection -> impl._wifi.updateLoaded { it?.copy(protectionType = protection) } }
                .onFailure { LinkImpl.log.e(it) { "Failed to get protection type" } }
        }
    }

}
