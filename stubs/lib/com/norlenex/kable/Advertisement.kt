// Stand-in for Kable's scanning and connecting (see Peripheral.kt): glasses in range are
// StandInAdvertisements put on the air by the caller; a scan sees them, and peripheral() connects
// to the StandInPeripheral each one carries.
package com.norlenex.kable

import com.norlenex.kable.logs.Logging
import java.util.UUID
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.flatMapConcat
import kotlinx.coroutines.flow.flow

typealias Identifier = String

fun String.toIdentifier(): Identifier = this

class ManufacturerData(val code: Int, val data: ByteArray)

interface Advertisement {
    val identifier: Identifier
    val name: String?
    val peripheralName: String?
    val isConnectable: Boolean?
    val rssi: Int
    val txPower: Int?
    val uuids: List<UUID>
    val manufacturerData: ManufacturerData?
    fun manufacturerData(companyIdentifierCode: Int): ByteArray?
    fun serviceData(uuid: UUID): ByteArray?
}

/** Glasses in range: what they advertise, and the peripheral that a connection reaches. */
class StandInAdvertisement(
    val mac: String,
    override val name: String?,
    private val serviceData: Map<UUID, ByteArray>,
    val peripheral: Peripheral,
    override val rssi: Int = -50,
) : Advertisement {
    override val identifier: Identifier = mac
    override val peripheralName: String? = name
    override val isConnectable: Boolean = true
    override val txPower: Int? = null
    override val uuids: List<UUID> = serviceData.keys.toList()
    override val manufacturerData: ManufacturerData? = null
    override fun manufacturerData(companyIdentifierCode: Int): ByteArray? = null
    override fun serviceData(uuid: UUID): ByteArray? = serviceData[uuid]
    override fun toString() = "Advertisement(bluetoothDevice=$mac, name=$name, rssi=$rssi)"

    companion object {
        /** The glasses in range now; a scan reports each of them. */
        val inRange = MutableStateFlow<List<StandInAdvertisement>>(emptyList())
    }
}

/** Scans the air; each pass reports the advertisements in range, as a radio would repeat them. */
class Scanner {
    @OptIn(kotlinx.coroutines.ExperimentalCoroutinesApi::class)
    val advertisements: Flow<Advertisement> = StandInAdvertisement.inRange.flatMapConcat { flow { it.forEach { adv -> emit(adv) } } }
}

class ServicesDiscoveredPeripheral internal constructor(private val peripheral: Peripheral) {
    var mtu: Int = 23
        private set
    suspend fun requestMtu(mtu: Int): Int = mtu.also { this.mtu = it }
}

class PeripheralBuilder internal constructor() {
    internal var autoConnect: () -> Boolean = { false }
    internal val logging = Logging()
    internal var onServicesDiscovered: suspend ServicesDiscoveredPeripheral.() -> Unit = {}
    fun autoConnectIf(predicate: () -> Boolean) { autoConnect = predicate }
    fun logging(init: Logging.() -> Unit) { logging.init() }
    fun onServicesDiscovered(action: suspend ServicesDiscoveredPeripheral.() -> Unit) { onServicesDiscovered = action }
}

/** The peripheral behind [advertisement]; its services-discovered action runs once it connects. */
fun peripheral(scope: CoroutineScope, advertisement: Advertisement, builderAction: PeripheralBuilder.() -> Unit = {}): Peripheral {
    val builder = PeripheralBuilder().apply(builderAction)
    val device = (advertisement as StandInAdvertisement).peripheral
    return object : Peripheral by device {
        override suspend fun connect() {
            device.connect()
            builder.onServicesDiscovered(ServicesDiscoveredPeripheral(device))
        }
    }
}
