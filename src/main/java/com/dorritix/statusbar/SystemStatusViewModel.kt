/*
 * Merges the battery, time, network and Bluetooth child view models into one StateFlow of
 * SystemStatusUiState. combine rebuilds the snapshot whenever any child state changes. Sharing
 * runs in viewModelScope while subscribed and for 5 seconds after the last subscriber leaves, so
 * brief gaps between subscribers do not restart the children.
 */
package com.dorritix.statusbar

import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope

import com.dorritix.statusbar.battery.BatteryViewModel
import com.dorritix.statusbar.bluetooth.BluetoothViewModel
import com.dorritix.statusbar.network.NetworkViewModel
import com.dorritix.statusbar.time.TimeViewModel

import kotlinx.coroutines.flow.SharingStarted
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.combine
import kotlinx.coroutines.flow.onCompletion
import kotlinx.coroutines.flow.onStart
import kotlinx.coroutines.flow.stateIn

/**
 * The initial value reads each child's current state directly, so subscribers get real readings
 * before the shared collection starts.
 */
class SystemStatusViewModel(
    private val batteryViewModel: BatteryViewModel,
    private val timeViewModel: TimeViewModel,
    private val networkViewModel: NetworkViewModel,
    private val bluetoothViewModel: BluetoothViewModel
): ViewModel() {

    // Child view models are started on first subscription and closed when collection ends.
    val state: StateFlow<SystemStatusUiState> =
        combine(
            batteryViewModel.state,
            timeViewModel.state,
            networkViewModel.state,
            bluetoothViewModel.state
        ) { batteryState, timeState, wifiState, bluetoothState ->
            SystemStatusUiState(
                batteryState = batteryState,
                timeState = timeState,
                wifiState = wifiState,
                bluetoothState = bluetoothState
            )
        }.onStart {
            // Runs before combine collects, so the children are live when their states are read;
            // BatteryViewModel ignores a repeated start() while its job is active.
            batteryViewModel.start()
            timeViewModel.start()
            networkViewModel.start()
            bluetoothViewModel.start()
        }.onCompletion {
            // Runs when upstream collection is cancelled after the 5-second timeout, or when it
            // fails; a later subscriber restarts every child through onStart.
            batteryViewModel.close()
            timeViewModel.close()
            networkViewModel.close()
            bluetoothViewModel.close()
        }.stateIn(
            scope = viewModelScope,
            started = SharingStarted.WhileSubscribed(stopTimeoutMillis = 5_000),
            initialValue = SystemStatusUiState(
                batteryState = batteryViewModel.state.value,
                timeState = timeViewModel.state.value,
                wifiState = networkViewModel.state.value,
                bluetoothState = bluetoothViewModel.state.value
            ))
}
