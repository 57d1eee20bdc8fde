/*
 * Holds the immutable state of a Wi-Fi scanning screen, exposes scanState for ScanningScreenState,
 * and computes two flags once from the other fields whenever an instance or copy is built.
 */
package com.dorritix.shared.viewmodel.overview

import com.dorritix.shared.blebridge.link.LateValue
import com.dorritix.shared.blebridge.link.data
import com.dorritix.shared.domain.model.ScanState
import com.dorritix.shared.domain.model.ScanningScreenState
import com.dorritix.shared.domain.wifi.model.ConnectedWifi

/**
 * Defaults describe an idle screen with no results, no connection and the extra-login check not
 * yet loaded.
 */
data class WiFiScreenState(
    val results: List<SelectableWifi> = emptyList(),
    override val scanState: ScanState = ScanState.Idle,
    val connectedTo: ConnectedWifi? = null,
    val hasInitialResults: Boolean = false,
    val needsExtraLoginAsync: LateValue<Boolean> = LateValue.NotLoaded,
    val displayNotification: Boolean = false,
    val finishSetup: Boolean = false,
    val warnAboutNoEncryption: Boolean = false,
    val isScrcpyEnabledOnArDevice: Boolean = false,
) : ScanningScreenState{
    /**
     * Is false whenever the late value's data is null or false, so an unloaded check never asks
     * for extra login.
     */
    val needsExtraLogin: Boolean = needsExtraLoginAsync.data == true

    // Connecting while any network is connecting or the internet check of the current one is still pending
    val isConnecting: Boolean =
        results.any { it.state == WifiState.Connecting } ||
            connectedTo?.hasInternetAsync == LateValue.NotLoaded
}
