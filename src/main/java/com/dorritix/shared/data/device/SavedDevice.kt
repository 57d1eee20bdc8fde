/*
 * Serializable record of a remembered device and its last known battery state, with the device
 * type stored as a name and resolved when read.
 */
package com.dorritix.shared.data.device

import com.dorritix.common.DeviceType
import kotlinx.serialization.Serializable

@Serializable
data class SavedDevice(
    val name: String,
    val deviceTypeName: String,
    val serialNumber: String = "",
    val lastBatteryLevel: Int = 100,
    val lastBatteryCharging: Boolean = false,
    val lastConnectedTimestamp: Long = 0L
) {
    /**
     * This device with the battery state of [other].
     */
    fun withBattery(other: SavedDevice) =
        copy(lastBatteryLevel = other.lastBatteryLevel, lastBatteryCharging = other.lastBatteryCharging)

    /**
     * A name that matches no DeviceType constant yields Other instead of throwing.
     */
    val deviceType: DeviceType get() = try { DeviceType.valueOf(deviceTypeName) } catch (e: Exception) { DeviceType.Other }
}
