/*
 * Routes a Wi-Fi connection request on the view model to the connect routine matching the concrete
 * WifiConnectionInfo subtype: EAP, or one of the open, WEP and WPA-PSK simple types. The call
 * suspends until that routine returns.
 */
package com.dorritix.shared.viewmodel.overview

import com.dorritix.shared.domain.model.WifiConnectionInfo

internal suspend fun WiFiScreenViewModel.connectToWifiGeneric(connectionInfo: WifiConnectionInfo) {
    when (connectionInfo) {
        is WifiConnectionInfo.WifiEAPConnectionInfo -> {
            connectToWiFiWpaEap(connectionInfo)
        }

        is WifiConnectionInfo.WifiSimpleConnectionInfo.WifiOpenConnectionInfo -> {
            connectToWiFiOpen(connectionInfo)
        }

        is WifiConnectionInfo.WifiSimpleConnectionInfo.WifiWEPConnectionInfo -> {
            connectToWiFiWEP(connectionInfo)
        }

        is WifiConnectionInfo.WifiSimpleConnectionInfo.WifiWpaPskConnectionInfo -> {
            connectToWiFiWpaPsk(connectionInfo)
        }
    }
}
