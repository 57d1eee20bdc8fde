/*
 * Declares extension functions on Kable's peripheral and peripheral-builder types for requesting
 * an MTU and conditional auto-connect.
 */
package com.dorritix.shared.data.link

import com.juul.kable.PeripheralBuilder
import com.juul.kable.ServicesDiscoveredPeripheral

internal suspend fun ServicesDiscoveredPeripheral.requestMtu(value:Int) {
    this.requestMtu(value)
}

fun PeripheralBuilder.autoConnectIf(predicate: () -> Boolean) {
    this.autoConnectIf(predicate)
}
