/*
 * Tracks whether the Bluetooth adapter is enabled, discovering and connected, and publishes these
 * as a BluetoothState. start registers a receiver for adapter and device broadcasts and takes a
 * first reading. Each matching broadcast re-reads all three flags. close unregisters the receiver,
 * and if start was never called the failure is logged.
 */
package com.dorritix.statusbar.bluetooth

import android.bluetooth.BluetoothAdapter
import android.bluetooth.BluetoothDevice
import android.bluetooth.BluetoothProfile
import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import com.diamondedge.logging.logging
import com.dorritix.common.CloseableResource
import com.dorritix.common.extensions.registerReceiver
import com.dorritix.realcompose.BaseViewModel

class BluetoothViewModel(
    private val appContext: Context,
    private val bluetoothAdapter: BluetoothAdapter?
) : BaseViewModel<BluetoothState>(BluetoothState()), CloseableResource {

    /**
     * The kind of event that arrived is not checked, so any matching broadcast triggers a full
     * re-read.
     */
    private val bluetoothReceiver = object : BroadcastReceiver() {
        override fun onReceive(context: Context, intent: Intent) {
            updateState()
        }
    }

    /**
     * Returns the result of the hidden getConnectionState when it yields an Int. A thrown
     * exception or a non-Int result falls through to the per-profile check.
     */
    private fun BluetoothAdapter.isBluetoothConnected(): Boolean {
        try {
            // Query the adapter's overall connection state reflectively
            val method = this.javaClass.getDeclaredMethod("getConnectionState")
            val state = method.invoke(this)
            if (state is Int) {
                return state == BluetoothAdapter.STATE_CONNECTED
            }
        } catch (e: Exception) {
            log.w(e) { "Reflection failed for getConnectionState" }
        }
        // Fall back to checking individual profiles
        val profiles = listOf(
            BluetoothProfile.HEADSET,
            BluetoothProfile.A2DP,
            BluetoothProfile.HEALTH
        )
        // One connected profile is enough. For example, a connected headset gives true even when
        // A2DP is idle.
        return profiles.any { getProfileConnectionState(it) == BluetoothProfile.STATE_CONNECTED }
    }

    fun start() {
        val filter = IntentFilter().apply {
            addAction(BluetoothAdapter.ACTION_STATE_CHANGED)
            addAction(BluetoothAdapter.ACTION_CONNECTION_STATE_CHANGED)
            addAction(BluetoothDevice.ACTION_ACL_CONNECTED)
            addAction(BluetoothDevice.ACTION_ACL_DISCONNECTED)
            addAction(BluetoothDevice.ACTION_BOND_STATE_CHANGED)
        }
        appContext.registerReceiver(bluetoothReceiver, filter, true)
        // This reading sets the state before any broadcast arrives.
        updateState()
    }

    private fun updateState() {
        // A device with no Bluetooth has no adapter, and the state keeps its defaults.
        val bluetoothAdapter = bluetoothAdapter ?: return
        val isConnected = bluetoothAdapter.isBluetoothConnected()
        val isEnabled = bluetoothAdapter.isEnabled
        val isDiscovering = bluetoothAdapter.isDiscovering

        // The arguments are positional and follow BluetoothState's constructor order: connected,
        // discovering, enabled.
        updateState { copy(isConnected, isDiscovering, isEnabled) }
    }

    override fun close() {
        try {
            appContext.unregisterReceiver(bluetoothReceiver)
        } catch (e: IllegalArgumentException) {
            log.w(e) { "Bluetooth receiver not registered" }
        }
    }

    companion object {
        private val log = logging()
    }
}
