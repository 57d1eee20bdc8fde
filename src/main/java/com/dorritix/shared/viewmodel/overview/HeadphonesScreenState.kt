/*
 * Holds the headphones screen's paired and available devices, scan progress and connected device
 * as one immutable value.
 */
package com.dorritix.shared.viewmodel.overview

import com.dorritix.shared.domain.model.BluetoothDevice
import com.dorritix.shared.domain.model.ScanState
import com.dorritix.shared.domain.model.ScanningScreenState

/**
 * Both device lists start as null rather than empty, and scanState fills the ScanningScreenState
 * contract.
 */
data class HeadphonesScreenState(
    val pairedDevices: List<SelectableBluetooth>? = null,
    val availableDevices: List<SelectableBluetooth>? = null,
    override val scanState: ScanState = ScanState.Idle,
    val hasInitialResults: Boolean = false,
    val connectedTo: BluetoothDevice? = null,
) : ScanningScreenState
