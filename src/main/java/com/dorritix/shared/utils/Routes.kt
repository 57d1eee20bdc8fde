/*
 * Holds navigation route strings, some with placeholders in braces; the nested helpers swap those
 * placeholders for concrete values to build a destination string.
 */
package com.dorritix.shared.utils

import com.dorritix.shared.viewmodel.overview.ConnectState
import kotlinx.serialization.encodeToString
import kotlinx.serialization.json.Json

object Routes {
    const val Login = "login"
    const val Auth0Login = "auth0_login"

    const val Overview = "overview"

    // Information page
    const val Information = "information"

    object WiFi {
        // WiFi setup screen
        const val Route = "wifi/{isSetup}"
        const val isSetupArgumentKey = "isSetup"
        fun passParam(isSetup: Boolean = false): String {
            // Replaces the placeholder with the literal true or false, so passParam(true) gives
            // "wifi/true" and the default gives "wifi/false".
            return Route.replace("{$isSetupArgumentKey}", isSetup.toString())
        }
    }

    object WiFi_EAP {
        // WiFi EAP configuration screen
        // parameters: SSID, JSON-encoded connect state and JSON-encoded isSetup flag
        const val WifiInfo_Argument_Key = "wifiSSID"
        const val ConnectState_Argument_Key = "screenConnectState"
        const val isSetupArgumentKey = "isSetup"
        const val Route = "wifi_eap/{${WifiInfo_Argument_Key}}" + "/{${ConnectState_Argument_Key}}" + "/{${isSetupArgumentKey}}"
        fun passSSIDAndConnectState(ssid: String?, connectState: ConnectState, isSetup: Boolean): String {
            // Replaces all three placeholders in one call, so the searched text must equal the
            // tail of Route. A null SSID yields an empty first segment. connectState is inserted
            // as JSON, and isSetup is JSON-encoded to true or false.
            return Route.replace("{$WifiInfo_Argument_Key}/{$ConnectState_Argument_Key}/{$isSetupArgumentKey}",
                (ssid ?: "") +
                        "/" + Json.encodeToString(connectState)+
                        "/" + Json.encodeToString(isSetup))
        }
    }

    const val ConnectGlasses = "connect_glasses"

    // How to pair device with the Glasses.
    const val HowToConnectGlasses = "how_to_connect_glasses"

    // ARI
    const val Headphones = "headphones"

    // ARI Chat screen
    const val AriChat = "ari_chat"
}
