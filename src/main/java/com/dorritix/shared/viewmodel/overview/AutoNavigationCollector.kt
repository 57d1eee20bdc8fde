package com.dorritix.shared.viewmodel.overview

import com.dorritix.shared.domain.wifi.model.ConnectedWifi

import kotlinx.coroutines.flow.FlowCollector

internal class AutoNavigationCollector(
    private val viewModel: WiFiScreenViewModel,
) : FlowCollector<ConnectedWifi?> {
    override suspend fun emit(value: ConnectedWifi?) {
        // Setup is finished once connected to a different network that has internet access.
        val finish = value?.ssid != viewModel.initialConnectedSSID && value?.hasInternet == true
        // Written on every emission, so a later disconnect resets finishSetup to false.
        viewModel.updateState { copy(finishSetup = finish) }
    }
}
