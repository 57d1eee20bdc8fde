/*
 * Holds the three Bluetooth flags shown by the status bar.
 */
package com.dorritix.statusbar.bluetooth

import com.dorritix.realcompose.BaseViewState

data class BluetoothState(
    val isConnected: Boolean = true,
    val isDiscovering: Boolean = false,
    val isEnabled: Boolean = true
) : BaseViewState
