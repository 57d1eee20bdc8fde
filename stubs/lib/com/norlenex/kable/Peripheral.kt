// Stand-in for the Kable BLE library (com.norlenex.kable), which no registry serves. The glasses are
// a device: StandInPeripheral answers reads and observations from the data a caller gives it, and
// records what it is sent. Only the members that the companion module calls.
package com.norlenex.kable

import java.util.UUID
import java.util.concurrent.CopyOnWriteArrayList
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.MutableSharedFlow
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.onSubscription

interface Characteristic {
    val serviceUuid: UUID
    val characteristicUuid: UUID
}

private data class CharacteristicOf(override val serviceUuid: UUID, override val characteristicUuid: UUID) : Characteristic

fun characteristicOf(service: String, characteristic: String): Characteristic =
    CharacteristicOf(UUID.fromString(service), UUID.fromString(characteristic))

class DiscoveredService(val serviceUuid: UUID, val characteristics: List<Characteristic>)

enum class WriteType { WithResponse, WithoutResponse }

sealed class State {
    data object Connected : State()
    sealed class Connecting : State() {
        data object Bluetooth : Connecting()
    }
    data class Disconnected(val status: Status? = null) : State() {
        sealed class Status {
            data object PeripheralDisconnected : Status()
        }
    }
}

/** Thrown when the peripheral answers a request with a GATT error [status]. */
class GattStatusException(message: String?, val status: Int) : Exception(message)

/** Thrown when the link drops during a call. */
class ConnectionLostException(message: String? = null) : Exception(message)

interface Peripheral {
    val state: StateFlow<State>
    /** Null until connected. */
    val services: List<DiscoveredService>?
    suspend fun connect()
    suspend fun disconnect()
    suspend fun read(characteristic: Characteristic): ByteArray
    suspend fun write(characteristic: Characteristic, data: ByteArray, writeType: WriteType = WriteType.WithoutResponse)
    fun observe(characteristic: Characteristic, onSubscription: suspend () -> Unit = {}): Flow<ByteArray>
}

/**
 * A peripheral that offers one service with [characteristics]. Reads and observations answer from
 * [values]; writes are recorded in [written] and, when [onWrite] throws, fail as the device would;
 * [notify] sends a notification to those observing a characteristic.
 */
class StandInPeripheral(
    private val serviceUuid: UUID,
    private val characteristics: Set<UUID>,
    val values: MutableMap<UUID, ByteArray> = mutableMapOf(),
    var onWrite: (UUID, ByteArray) -> Unit = { _, _ -> },
) : Peripheral {
    private val _state = MutableStateFlow<State>(State.Disconnected())
    override val state: StateFlow<State> = _state.asStateFlow()
    val written: MutableList<Pair<UUID, ByteArray>> = CopyOnWriteArrayList() // written on the link's threads, read on others
    private val notifications = mutableMapOf<UUID, MutableSharedFlow<ByteArray>>()

    override val services: List<DiscoveredService>?
        get() = if (_state.value == State.Connected) {
            listOf(DiscoveredService(serviceUuid, characteristics.map { CharacteristicOf(serviceUuid, it) }))
        } else null

    override suspend fun connect() { _state.value = State.Connected }
    override suspend fun disconnect() { _state.value = State.Disconnected(State.Disconnected.Status.PeripheralDisconnected) }

    private fun offered(characteristic: Characteristic): UUID {
        if (_state.value != State.Connected) throw ConnectionLostException("not connected")
        check(characteristic.serviceUuid == serviceUuid && characteristic.characteristicUuid in characteristics) { "no $characteristic" }
        return characteristic.characteristicUuid
    }

    override suspend fun read(characteristic: Characteristic): ByteArray =
        values[offered(characteristic)] ?: ByteArray(0)

    override suspend fun write(characteristic: Characteristic, data: ByteArray, writeType: WriteType) {
        val uuid = offered(characteristic)
        onWrite(uuid, data)
        written += uuid to data
    }

    private fun channel(uuid: UUID) = synchronized(notifications) { notifications.getOrPut(uuid) { MutableSharedFlow(extraBufferCapacity = 64) } }

    /** Observers get the characteristic's current value in [values], if any, then each notification. */
    override fun observe(characteristic: Characteristic, onSubscription: suspend () -> Unit): Flow<ByteArray> {
        val uuid = offered(characteristic)
        return channel(uuid).onSubscription { onSubscription(); values[uuid]?.let { emit(it) } }
    }

    /** Sends [data] to the observers of [characteristic]; true when someone was observing. */
    fun notify(characteristic: UUID, data: ByteArray): Boolean =
        channel(characteristic).let { it.subscriptionCount.value > 0 && it.tryEmit(data) }
}
