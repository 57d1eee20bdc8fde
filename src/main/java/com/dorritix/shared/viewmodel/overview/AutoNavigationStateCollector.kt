/*
 * Passes each screen state's connected network, which may be null, to the downstream collector,
 * once per upstream state.
 */
package com.dorritix.shared.viewmodel.overview

import com.dorritix.shared.domain.wifi.model.ConnectedWifi

import kotlinx.coroutines.flow.FlowCollector

class AutoNavigationStateCollector(
    private val downstream: FlowCollector<ConnectedWifi?>,
) : FlowCollector<WiFiScreenState> {
    override suspend fun emit(value: WiFiScreenState) {
        downstream.emit(value.connectedTo)
    }
}
