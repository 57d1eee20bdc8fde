/*
 * Persists connection data in one Settings store: the connected glasses' name sits under a fixed
 * key, and each network's secret sits under its SSID as the key. Plain secrets are stored as raw
 * strings, while EAP info is stored as JSON and decoded back into a Result.
 */
package com.dorritix.shared.utils

import com.diamondedge.logging.logging
import com.russhwolf.settings.Settings
import com.dorritix.shared.domain.model.WifiConnectionInfo.WifiEAPConnectionInfo
import kotlinx.serialization.json.Json
import java.util.NoSuchElementException

class ConnectionsSettings(private val settings: Settings = Settings()) {

    companion object {
        private const val GLASSES = "glasses"
        private val log = logging()
    }

    fun getConnectedGlasses(): String? {
        return settings.getStringOrNull(GLASSES)
    }

    fun addConnectedGlasses(glassesName: String) {
        settings.putString(GLASSES, glassesName)
    }

    fun removeConnectedGlasses() {
        log.debug { "Remove connected glasses" }
        settings.remove(GLASSES)
    }

    fun getNetworkSecret(ssid: String): String? {
        return settings.getStringOrNull(ssid)
    }

    fun saveNetworkSecret(ssid: String, secret: String?) {
        // A null secret deletes the entry instead of storing anything, so getNetworkSecret then
        // returns null.
        if (secret == null) settings.remove(ssid) else settings.putString(ssid, secret)
    }

    fun getEAPNetworkSecret(ssid: String): Result<WifiEAPConnectionInfo> =
        runCatching {
            // runCatching catches this throw, so a missing key becomes Result.failure, and bad
            // JSON does too.
            val stringAtKey = settings.getStringOrNull(ssid)
                ?: throw NoSuchElementException("No value found at $ssid")
            Json.decodeFromString(WifiEAPConnectionInfo.serializer(), stringAtKey)
        }

    fun saveEAPNetworkSecret(wifiInfo: WifiEAPConnectionInfo) {
        settings.putString(
            wifiInfo.ssid,
            Json.encodeToString(WifiEAPConnectionInfo.serializer(), wifiInfo)
        )
    }

    // Settings.keys will return the map's keys.
    fun removeNetworkEntry(ssid: String) {
        log.debug { "For ssid: $ssid keys before remove: ${settings.keys}" }
        settings.remove(ssid)
        log.debug { "For ssid: $ssid keys after remove${settings.keys}" }
    }
}
