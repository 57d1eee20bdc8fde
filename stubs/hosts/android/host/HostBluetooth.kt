// The phone's Bluetooth radio and the glasses on the other side of it, which Robolectric lacks (its
// scanner finds nothing, its GATT client reaches no device): glasses in range are
// StandInAdvertisements that a scan reports as the radio repeats them, and a GATT connection
// reaches the StandInPeripheral each one carries, which answers reads and observations from data it
// is given and records the writes it gets. Kable runs above them as on a phone.
// robolectric.properties names the two shadows.
package android.host

import android.bluetooth.BluetoothAdapter
import android.bluetooth.BluetoothGatt
import android.bluetooth.BluetoothGattCharacteristic
import android.bluetooth.BluetoothGattDescriptor
import android.bluetooth.BluetoothGattService
import android.bluetooth.BluetoothProfile
import android.bluetooth.BluetoothStatusCodes
import android.bluetooth.le.BluetoothLeScanner
import android.bluetooth.le.ScanCallback
import android.bluetooth.le.ScanFilter
import android.bluetooth.le.ScanRecord
import android.bluetooth.le.ScanResult
import android.bluetooth.le.ScanSettings
import java.io.ByteArrayOutputStream
import java.nio.ByteBuffer
import java.nio.ByteOrder
import java.util.UUID
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.CopyOnWriteArrayList
import java.util.concurrent.Executors
import kotlinx.coroutines.flow.MutableStateFlow
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Implementation
import org.robolectric.annotation.Implements
import org.robolectric.annotation.RealObject
import org.robolectric.shadows.ShadowBluetoothGatt
import org.robolectric.shadows.ShadowBluetoothLeScanner

/** Thrown by a StandInPeripheral's onWrite: the glasses answer that write with the GATT [status]. */
class GattError(val status: Int) : Exception("GATT status $status")

private val CCCD: UUID = UUID.fromString("00002902-0000-1000-8000-00805f9b34fb")

/**
 * Glasses that offer one service with [characteristics]. Reads and observations answer from
 * [values]; writes are recorded in [written] and, when [onWrite] throws a GattError, fail with its
 * status; [notify] sends a notification to a phone that observes a characteristic.
 */
class StandInPeripheral(
    private val serviceUuid: UUID,
    private val characteristics: Set<UUID>,
    val values: MutableMap<UUID, ByteArray> = ConcurrentHashMap(),
    var onWrite: (UUID, ByteArray) -> Unit = { _, _ -> },
) {
    val written: MutableList<Pair<UUID, ByteArray>> = CopyOnWriteArrayList() // written on the link's threads, read on others
    internal val connections = CopyOnWriteArrayList<HostBluetoothGatt>()

    internal fun service(): BluetoothGattService {
        val service = BluetoothGattService(serviceUuid, BluetoothGattService.SERVICE_TYPE_PRIMARY)
        for (uuid in characteristics) {
            val characteristic = BluetoothGattCharacteristic(uuid,
                BluetoothGattCharacteristic.PROPERTY_READ or BluetoothGattCharacteristic.PROPERTY_WRITE or BluetoothGattCharacteristic.PROPERTY_NOTIFY,
                BluetoothGattCharacteristic.PERMISSION_READ or BluetoothGattCharacteristic.PERMISSION_WRITE)
            characteristic.addDescriptor(BluetoothGattDescriptor(CCCD, BluetoothGattDescriptor.PERMISSION_WRITE))
            service.addCharacteristic(characteristic)
        }
        return service
    }

    /** Sends [data] to the phones observing [characteristic]; true when one was observing. */
    fun notify(characteristic: UUID, data: ByteArray): Boolean =
        connections.count { it.notify(characteristic, data) } > 0
}

/** Glasses in range: what they advertise, and the peripheral that a connection reaches. */
class StandInAdvertisement(
    val mac: String,
    val name: String?,
    private val serviceData: Map<UUID, ByteArray>,
    val peripheral: StandInPeripheral,
    val rssi: Int = -50,
) {
    init { known[mac] = this }

    /** The advertising packet: flags, the services, their data and the complete name. */
    internal val scanRecord: ScanRecord by lazy {
        val bytes = ByteArrayOutputStream()
        fun field(type: Int, data: ByteArray) { bytes.write(data.size + 1); bytes.write(type); bytes.write(data) }
        fun UUID.littleEndian() = ByteBuffer.allocate(16).order(ByteOrder.LITTLE_ENDIAN)
            .putLong(leastSignificantBits).putLong(mostSignificantBits).array()
        field(0x01, byteArrayOf(0x06))
        field(0x07, serviceData.keys.fold(ByteArray(0)) { all, uuid -> all + uuid.littleEndian() })
        serviceData.forEach { (uuid, data) -> field(0x21, uuid.littleEndian() + data) }
        name?.let { field(0x09, it.encodeToByteArray()) }
        ScanRecord::class.java.getMethod("parseFromBytes", ByteArray::class.java).invoke(null, bytes.toByteArray()) as ScanRecord
    }

    companion object {
        /** The glasses in range now; a scan reports each of them. */
        val inRange = MutableStateFlow<List<StandInAdvertisement>>(emptyList())
        internal val known = ConcurrentHashMap<String, StandInAdvertisement>()
    }
}

/** The phone's scanner: while a scan runs, it reports the glasses in range every tenth of a second. */
@Implements(BluetoothLeScanner::class)
class HostBluetoothLeScanner : ShadowBluetoothLeScanner() {
    private val scans = ConcurrentHashMap<ScanCallback, Thread>()

    @Implementation
    override fun startScan(filters: List<ScanFilter>?, settings: ScanSettings?, callback: ScanCallback) {
        // Filters and settings are ignored, so every pair of glasses in range is reported each
        // round. Android reports only results that match the filters.
        val adapter = BluetoothAdapter.getDefaultAdapter()
        val scan = Thread {
            try {
                while (scans.containsKey(callback)) {
                    StandInAdvertisement.inRange.value.forEach { glasses ->
                        val device = adapter.getRemoteDevice(glasses.mac).also { shadowOf(it).setName(glasses.name) }
                        callback.onScanResult(ScanSettings.CALLBACK_TYPE_ALL_MATCHES, ScanResult(device, 0x01, 1, 0, 0xFF, 127,
                            glasses.rssi, 0, glasses.scanRecord, System.nanoTime()))
                    }
                    Thread.sleep(100)
                }
            } catch (_: InterruptedException) {
            }
        }.apply { isDaemon = true }
        scans[callback] = scan
        scan.start()
    }

    @Implementation
    override fun stopScan(callback: ScanCallback) {
        scans.remove(callback)?.interrupt()
    }
}

/** A GATT connection from the phone to the glasses at the device's address; it answers in order, on a thread of its own. */
@Implements(BluetoothGatt::class)
class HostBluetoothGatt : ShadowBluetoothGatt() {
    @RealObject private lateinit var gatt: BluetoothGatt
    private val answers = Executors.newSingleThreadExecutor { Thread(it).apply { isDaemon = true } }
    private val glasses: StandInPeripheral? get() = StandInAdvertisement.known[gatt.device.address]?.peripheral
    private var services: List<BluetoothGattService> = emptyList()
    private val observed = ConcurrentHashMap.newKeySet<UUID>()

    /**
     * Every request is queued and answered in turn, whereas Android refuses a new read or write
     * while one is still outstanding.
     */
    private fun answer(block: () -> Unit) = answers.execute(block)

    override fun setGattCallback(callback: android.bluetooth.BluetoothGattCallback) {
        super.setGattCallback(callback)
        val glasses = glasses
        answer {
            if (glasses != null) glasses.connections += this
            callback.onConnectionStateChange(gatt, if (glasses != null) BluetoothGatt.GATT_SUCCESS else 133,
                if (glasses != null) BluetoothProfile.STATE_CONNECTED else BluetoothProfile.STATE_DISCONNECTED)
        }
    }

    @Implementation
    override fun discoverServices(): Boolean {
        services = listOfNotNull(glasses?.service())
        answer { gattCallback.onServicesDiscovered(gatt, BluetoothGatt.GATT_SUCCESS) }
        return true
    }

    @Implementation
    override fun getServices(): List<BluetoothGattService> = services

    @Implementation
    override fun getService(uuid: UUID): BluetoothGattService? = services.firstOrNull { it.uuid == uuid }

    @Implementation
    override fun requestMtu(mtu: Int): Boolean {
        // Reports the requested MTU as granted, whereas Android reports the size both sides settle
        // on, at most 517.
        answer { gattCallback.onMtuChanged(gatt, mtu, BluetoothGatt.GATT_SUCCESS) }
        return true
    }

    @Implementation
    override fun readCharacteristic(characteristic: BluetoothGattCharacteristic): Boolean {
        val value = glasses?.values?.get(characteristic.uuid) ?: ByteArray(0)
        answer { gattCallback.onCharacteristicRead(gatt, characteristic, value, BluetoothGatt.GATT_SUCCESS) }
        return true
    }

    @Implementation
    override fun writeCharacteristic(characteristic: BluetoothGattCharacteristic, value: ByteArray, writeType: Int): Int {
        val glasses = glasses ?: return BluetoothStatusCodes.ERROR_UNKNOWN
        answer {
            val status = try {
                glasses.onWrite(characteristic.uuid, value)
                glasses.written += characteristic.uuid to value
                BluetoothGatt.GATT_SUCCESS
            } catch (e: GattError) {
                e.status
            }
            gattCallback.onCharacteristicWrite(gatt, characteristic, status)
        }
        return BluetoothStatusCodes.SUCCESS
    }

    @Implementation
    override fun setCharacteristicNotification(characteristic: BluetoothGattCharacteristic, enable: Boolean): Boolean = true

    /** Observing a characteristic sends its current value in [StandInPeripheral.values], if any, then each notification. */
    @Implementation
    override fun writeDescriptor(descriptor: BluetoothGattDescriptor, value: ByteArray): Int {
        val characteristic = descriptor.characteristic
        val enabled = !value.contentEquals(BluetoothGattDescriptor.DISABLE_NOTIFICATION_VALUE)
        answer {
            gattCallback.onDescriptorWrite(gatt, descriptor, BluetoothGatt.GATT_SUCCESS)
            if (enabled) observed += characteristic.uuid else observed -= characteristic.uuid
            if (enabled) glasses?.values?.get(characteristic.uuid)?.let { gattCallback.onCharacteristicChanged(gatt, characteristic, it) }
        }
        return BluetoothStatusCodes.SUCCESS
    }

    internal fun notify(uuid: UUID, data: ByteArray): Boolean {
        if (uuid !in observed) return false
        val characteristic = services.firstNotNullOfOrNull { it.getCharacteristic(uuid) } ?: return false
        answer { gattCallback.onCharacteristicChanged(gatt, characteristic, data) }
        return true
    }

    @Implementation
    override fun disconnect() {
        glasses?.connections?.remove(this)
        observed.clear()
        answer { gattCallback.onConnectionStateChange(gatt, BluetoothGatt.GATT_SUCCESS, BluetoothProfile.STATE_DISCONNECTED) }
    }
}
