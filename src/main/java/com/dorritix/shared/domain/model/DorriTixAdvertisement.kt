/*
 * Wraps a Bluetooth advertisement with name, service data and device type; equality and hashing
 * use only service data and a MAC parsed from the advertisement.
 */
package com.dorritix.shared.domain.model

import com.juul.kable.Advertisement
import com.dorritix.common.DeviceType

data class DorriTixAdvertisement(
    val name: String,
    val serviceData: String,
    val advertisement: Advertisement,
    val deviceType: DeviceType
) {

    val mac = getMac(advertisement)

    override fun equals(other: Any?): Boolean {
        if (this === other) return true
        if (other !is DorriTixAdvertisement) return false
        if (!serviceData.contentEquals(other.serviceData) || mac != other.mac) {
            return false
        }
        return true
    }

    /**
     * Takes the text between "bluetoothDevice=" and the next comma; without that marker,
     * everything before the first comma is used.
     */
    private fun getMac(adv: Advertisement): String {
        return adv.toString().substringAfter("bluetoothDevice=").substringBefore(",")
    }

    /**
     * Hashes the fields equals compares.
     */
    override fun hashCode() = 31 * serviceData.hashCode() + mac.hashCode()
}
