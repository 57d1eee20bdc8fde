/*
 * Maps a screen-state flow to its connected network, which may be null; every collect call starts
 * a fresh collection of the upstream flow.
 */
package com.dorritix.shared.viewmodel.overview

import com.dorritix.shared.domain.wifi.model.ConnectedWifi

import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.FlowCollector

class AutoNavigationStateFlow(
    private val upstream: Flow<WiFiScreenState>,
) : Flow<ConnectedWifi?> {
    override suspend fun collect(collector: FlowCollector<ConnectedWifi?>) {
        upstream.collect(AutoNavigationStateCollector(collector))
    }
}
