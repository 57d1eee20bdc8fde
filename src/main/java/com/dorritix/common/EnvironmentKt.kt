/*
 * Derives capability flags from Environment.deviceType. Each function is an exhaustive when
 * expression over DeviceType, so adding an enum entry stops compilation until every function
 * states its answer for it.
 */
@file:JvmName("EnvironmentKt")

package com.dorritix.common

/**
 * True only for Arc2, Arc3 and VuzixM400.
 */
fun Environment.isButtonNavigationAvailable(): Boolean {
    return when (deviceType) {
        DeviceType.Arc2 -> true
        DeviceType.Arc3 -> true
        DeviceType.Navigator500,
        DeviceType.Navigator520 -> false
        DeviceType.NavigatorZ1 -> false
        DeviceType.VuzixM400 -> true
        DeviceType.Rokid -> false
        DeviceType.Other -> false
    }
}

/**
 * True for Arc3, VuzixM400 and Rokid. Arc2 has button navigation but no touchpad.
 */
fun Environment.isTouchpadSupported(): Boolean {
    return when (deviceType) {
        DeviceType.Arc2 -> false
        DeviceType.Arc3 -> true
        DeviceType.Navigator500,
        DeviceType.Navigator520 -> false
        DeviceType.NavigatorZ1 -> false
        DeviceType.VuzixM400 -> true
        DeviceType.Rokid -> true
        DeviceType.Other -> false
    }
}

/**
 * True for Navigator500, Navigator520 and NavigatorZ1.
 */
fun Environment.isNavigatorDevice(): Boolean {
    return when (deviceType) {
        DeviceType.Arc2 -> false
        DeviceType.Arc3 -> false
        DeviceType.Navigator500,
        DeviceType.Navigator520 -> true
        DeviceType.NavigatorZ1 -> true
        DeviceType.VuzixM400 -> false
        DeviceType.Rokid -> false
        DeviceType.Other -> false
    }
}
