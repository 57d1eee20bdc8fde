/*
 * Holds the overview screen's state as one immutable KmpViewState value: the connection, name,
 * type, battery, error, network and headphone links, and feature flags. Every field has a default,
 * so the empty constructor describes an unconnected device with no error, IP, Wi-Fi or headphones.
 */
package com.dorritix.shared.viewmodel.overview

import com.dorritix.common.DeviceType
import com.dorritix.shared.blebridge.link.LateValue
import com.dorritix.shared.domain.model.ARDeviceIP
import com.dorritix.shared.domain.model.BluetoothDevice
import com.dorritix.shared.domain.wifi.model.ConnectedWifi
import com.dorritix.shared.viewmodel.KmpViewState

/**
 * As a data class, changes are made with copy(). connectedDeviceNeedsWifi and
 * shouldLinkDeviceToAccount start as LateValue.NotLoaded rather than false, which keeps an unknown
 * answer apart from a loaded false.
 */
data class OverviewScreenState(
    val isArDeviceConnected: Boolean = false,
    val arDeviceName: String = "Navigator 500",
    val isDeviceNameKnown: Boolean = false,
    val deviceType: DeviceType = DeviceType.Other,
    val batteryLevel: Int = 100,
    val isBatteryCharging: Boolean = false,
    val error: Error? = null,
    val arDeviceIp: ARDeviceIP? = null,
    val hasBluetoothByAddress: Boolean = true,
    val connectedWiFi: ConnectedWifi? = null,
    val connectedHeadphones: BluetoothDevice? = null,
    val connectedDeviceNeedsWifi: LateValue<Boolean> = LateValue.NotLoaded,
    val shouldLinkDeviceToAccount: LateValue<Boolean> = LateValue.NotLoaded,
    val isArDeviceControlSupported: Boolean = false,
    val isScrcpyEnabledOnArDevice: Boolean = false,
    val warnAboutNoEncryption: Boolean = false,
) : KmpViewState
