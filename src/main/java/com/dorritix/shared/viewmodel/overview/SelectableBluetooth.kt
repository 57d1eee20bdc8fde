/*
 * Pairs a Bluetooth device with its selection state, which starts as Normal unless another is
 * given.
 */
package com.dorritix.shared.viewmodel.overview

import com.dorritix.shared.domain.model.BluetoothDevice

data class SelectableBluetooth(
    val bluetoothDevice: BluetoothDevice,
    val state: BluetoothDeviceState = BluetoothDeviceState.Normal,
)
