package com.dorritix.devicecontrol.controllers

import android.bluetooth.BluetoothAdapter
import android.bluetooth.BluetoothDevice
import android.content.Context
import android.content.Intent
import android.provider.Settings
import android.util.Log
import java.lang.reflect.InvocationTargetException

object BluetoothController {

    const val TAG = "BluetoothController"

    /**
     * Returns the adapter's result, which is only whether the state change started, not that it
     * finished.
     */
    fun setIsBluetoothEnabled(isEnabled: Boolean, bluetoothAdapter: BluetoothAdapter): Boolean {
        return if (isEnabled) {
            bluetoothAdapter.enable()
        } else {
            bluetoothAdapter.disable()
        }
    }

    fun openAndroidBluetoothSettings(context: Context) {
        val bluetoothSettings = Intent(Settings.ACTION_BLUETOOTH_SETTINGS).apply {
            flags = Intent.FLAG_ACTIVITY_NEW_TASK
        }

        context.startActivity(bluetoothSettings)
    }

    /**
     * The Bluetooth device API has a method isConnected that indicates when the device is connected to this receiver.
     * However, that method is hidden from use by the device API, so it is called through reflection.
     */
    fun isBluetoothDeviceConnected(device: BluetoothDevice): Boolean {
        return try {
            // getDeclaredMethod only searches the runtime class of the device object, not its
            // superclasses.
            val isConnectedMethod = device.javaClass.getDeclaredMethod("isConnected")
            // A non-Boolean or null result counts as not connected.
            isConnectedMethod.invoke(device) as? Boolean ?: false
        } catch (e: NoSuchMethodException) {
            Log.w(TAG, "Failed to check if Bluetooth device is connected", e)
            false
        } catch (e: InvocationTargetException) {
            Log.w(TAG, "Failed to check if Bluetooth device is connected", e)
            false
        } catch (e: IllegalAccessException) {
            Log.w(TAG, "Failed to check if Bluetooth device is connected", e)
            false
        }
    }


}
