/*
 * Wires a link into the Wi-Fi screen state. On null it stops scanning and returns. Otherwise it
 * stores the link and launches collectors in the given scope. These copy the Wi-Fi list, connected
 * network, scan state, captive-portal flag and scrcpy setting into the state as each flow emits.
 */
package com.dorritix.shared.viewmodel.overview

import com.dorritix.shared.blebridge.link.LateValue
import com.dorritix.shared.data.link.CacheableLink
import com.dorritix.shared.domain.model.ScrcpyMode
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.flow.launchIn
import kotlinx.coroutines.flow.onEach

/**
 * Observes link when it connects, updates values of WiFiScreenState accordingly.
 */
internal fun WiFiScreenViewModel.onLinkChanged(repoLink: CacheableLink?, scope: CoroutineScope) {
    if (repoLink == null) {
        // TODO set values in state to null, maybe introduce Loading value to state?
        stopScanning()
        return
    }

    // Assigned before the collectors below, which read the link property rather than the
    // parameter.
    link = repoLink

    link.wifiList.onEach { wifiList ->
        updateState {
            // Indexes the current results by SSID so that carried-over networks keep their other
            // SelectableWifi fields. With duplicate SSIDs, the last entry wins.
            val existingScanResults = results.associateBy { it.wifi.ssid }

            val results =
                wifiList.map { wifi ->
                    val existingWifi =
                        existingScanResults[wifi.ssid]

                    if (existingWifi != null) {
                        existingWifi.copy(wifi = wifi)
                    } else {
                        SelectableWifi(wifi)
                    }
                }

            // hasInitialResults stays true once any non-empty list has arrived, even if a later
            // list is empty.
            copy(
                results = results,
                hasInitialResults = hasInitialResults || results.isNotEmpty(),
            )
        }
    }.launchIn(scope)

    arDeviceWifiRepository.connectedWifi.onEach {
        setConnectedTo(it)
    }.launchIn(scope)

    link.wifiScanState.onEach { scanState ->
        updateState { copy(scanState = scanState) }
    }.launchIn(scope)

    link.needsCaptivePortalLogin.onEach { needsExtraLogin ->
        updateState { copy(needsExtraLoginAsync = LateValue.Loaded(needsExtraLogin)) }
    }.launchIn(scope)

    link.arDeviceFeatureConfig.onEach {
        updateState {
            copy(
                isScrcpyEnabledOnArDevice = it.scrcpy == ScrcpyMode.ENABLED,
            )
        }
    }.launchIn(scope)
}
