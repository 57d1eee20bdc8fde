/*
 * Maps battery, Bluetooth and network states to drawable resource ids for the status bar icons;
 * the private Int extension turns a Wi-Fi strength into a bars icon.
 */
package com.dorritix.statusbar

import com.dorritix.statusbar.battery.BatteryLevel
import com.dorritix.statusbar.battery.BatteryState
import com.dorritix.statusbar.bluetooth.BluetoothState
import com.dorritix.statusbar.network.ConnectionType
import com.dorritix.statusbar.network.NetworkState

internal fun BatteryState.getIconRes(): Int {
    // Charging wins over level: a charging battery always gets the charging icon, whatever its
    // level.
    return if (isCharging) {
        R.drawable.libs_status_bar_ic_battery_charging
    }
    else when (batteryLevel) {
            // The highest level, BATTERY_LEVEL_95, uses the full 100 icon.
            BatteryLevel.BATTERY_LEVEL_95 -> R.drawable.libs_status_bar_ic_battery_100
            BatteryLevel.BATTERY_LEVEL_90 -> R.drawable.libs_status_bar_ic_battery_90
            BatteryLevel.BATTERY_LEVEL_75 -> R.drawable.libs_status_bar_ic_battery_75
            BatteryLevel.BATTERY_LEVEL_60 -> R.drawable.libs_status_bar_ic_battery_60
            BatteryLevel.BATTERY_LEVEL_35 -> R.drawable.libs_status_bar_ic_battery_35
            BatteryLevel.BATTERY_LEVEL_20 -> R.drawable.libs_status_bar_ic_battery_20
            BatteryLevel.BATTERY_LEVEL_10 -> R.drawable.libs_status_bar_ic_battery_10
            BatteryLevel.BATTERY_LEVEL_0 -> R.drawable.libs_status_bar_ic_battery_0
        }
}

internal fun BluetoothState.getIconRes(): Int {
    return if (isEnabled) {
        // Discovering is checked before connected, so a connected adapter that is also discovering
        // shows the searching icon.
        if (isDiscovering) R.drawable.libs_status_bar_ic_bluetooth_searching
        else if (isConnected) R.drawable.libs_status_bar_ic_bluetooth_connected
        else R.drawable.libs_status_bar_ic_bluetooth_on
    }
    else R.drawable.libs_status_bar_ic_bluetooth_off
}

internal fun NetworkState.getIconRes(): Int {
    return when(connectionType){
        ConnectionType.ETHERNET -> R.drawable.libs_status_bar_ic_4g_connected
        // Without internet, the no-internet icon is used regardless of signal strength.
        ConnectionType.WIFI -> if(hasInternetConnection) wifiStrength.getWifiIconRes()
            else R.drawable.libs_status_bar_ic_wifi_connected_no_internet
        ConnectionType.NONE -> R.drawable.libs_status_bar_ic_wifi_off
    }
}

private fun Int.getWifiIconRes(): Int {
    // Strengths 0 and 1 share the one-bar icon, 2 gives wifi_2 and 3 gives wifi_3; anything
    // outside 0..3 falls back to the Wi-Fi off icon.
    return when (this) {
        0 -> R.drawable.libs_status_bar_ic_wifi_1
        1 -> R.drawable.libs_status_bar_ic_wifi_1
        2 -> R.drawable.libs_status_bar_ic_wifi_2
        3 -> R.drawable.libs_status_bar_ic_wifi_3
        else -> R.drawable.libs_status_bar_ic_wifi_off
    }
}
