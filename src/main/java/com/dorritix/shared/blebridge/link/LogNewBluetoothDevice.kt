/*
 * Logs a debug line for a new Bluetooth device, without any device details.
 */
package com.dorritix.shared.blebridge.link

import com.dorritix.shared.domain.model.BluetoothDevice

internal suspend fun logNewBluetoothDevice(device: BluetoothDevice) {
    LinkImpl.log.d { "New bluetooth device" }
}
