/*
 * Serializable Bluetooth device record whose identity is its address alone, so devices with
 * different names or pairing states still compare equal.
 */
package com.dorritix.shared.domain.model

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable
import kotlinx.serialization.json.JsonNames

/**
 * The address is written under the key uuid, and JSON decoding also accepts the key address.
 */
@Serializable
data class BluetoothDevice(
    val name: String,
    val isPaired: Boolean,
    @SerialName("uuid")
    @JsonNames("address")
    val address: String
) {
    override fun equals(other: Any?): Boolean {
        if (this === other) return true
        if (other == null || this::class != other::class) return false
        return address == (other as BluetoothDevice).address
    }

    override fun hashCode(): Int {
        return address.hashCode()
    }
}
