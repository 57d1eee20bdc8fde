package com.dorritix.shared.viewmodel.overview

/**
 * Per-device connection status shown in the Bluetooth device list; Normal is also the state after
 * a failed attempt is cleared.
 */
enum class BluetoothDeviceState {
    /**
     * A [BluetoothDeviceState] used when we have attempted to connect to the listed device.
     */
    Connecting,

    /**
     * A [BluetoothDeviceState] used when there was no issue while pairing the device.
     */
    Normal,

    /**
     * A [BluetoothDeviceState] used when there was an issue while trying to connect to the
     * Bluetooth device.
     */
    UnableToConnect
}
