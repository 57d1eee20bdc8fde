/*
 * Pairs a WiFi network with its own state, which defaults to Normal.
 */
package com.dorritix.shared.viewmodel.overview

import com.dorritix.shared.domain.model.WiFi

data class SelectableWifi(
    val wifi: WiFi,
    val state: WifiState = WifiState.Normal,
)
