/*
 * Supplies an Advertisement with fixed signal values, built from a MAC address and a device name.
 */
package com.dorritix.shared.data.link

import com.juul.kable.Advertisement
import com.juul.kable.ManufacturerData
import java.util.UUID

internal class MockAdvertisement(
    val mac: String,
    deviceName: String,
) : Advertisement {
    override val manufacturerData: ManufacturerData? = null

    /**
     * The identifier is derived from the MAC, while the name comes from the deviceName argument.
     */
    override val identifier: String = mac.toIdentifierSafe()
    override val isConnectable: Boolean = true
    override val name: String = deviceName
    /**
     * The peripheral name mirrors the advertised name.
     */
    override val peripheralName: String = name
    override val rssi: Int = 23
    override val txPower: Int? = 32

    override val uuids: List<UUID>
        get() = TODO("Not yet implemented")

    override fun manufacturerData(companyIdentifierCode: Int): ByteArray {
        TODO("Not yet implemented")
    }

    override fun serviceData(uuid: UUID): ByteArray {
        TODO("Not yet implemented")
    }
}
