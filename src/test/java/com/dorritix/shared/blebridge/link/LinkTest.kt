package com.dorritix.shared.blebridge.link

import com.dorritix.common.DeviceType
import com.dorritix.common.Percentage
import com.dorritix.shared.blebridge.SERVICE_UUID
import com.dorritix.shared.blebridge.commands.command.Command
import com.dorritix.shared.blebridge.commands.command.ListWifi
import com.dorritix.shared.blebridge.commands.command.ListenVolume
import com.dorritix.shared.blebridge.commands.command.SelectWifi
import com.dorritix.shared.blebridge.commands.command.SendAESKey
import com.dorritix.shared.blebridge.commands.command.SetVolume
import com.dorritix.shared.blebridge.commands.command.commandJson
import com.dorritix.shared.data.encryption.EncryptedBase64AESKey
import com.dorritix.shared.domain.model.SignalStrength
import com.dorritix.shared.domain.model.WiFi
import com.dorritix.shared.domain.model.WifiProtectionType
import com.dorritix.shared.domain.model.errors.Either
import com.dorritix.shared.domain.model.errors.GattWriteError
import com.norlenex.kable.GattStatusException
import com.norlenex.kable.StandInPeripheral
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.runBlocking
import kotlinx.coroutines.withTimeout
import kotlinx.serialization.builtins.ListSerializer
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test

/** The link to the glasses, through the command set, over a stand-in peripheral that the test feeds. */
class LinkTest {
    private val service = DeviceType.Arc3.SERVICE_UUID
    private fun glasses(vararg commands: Command<*>) = StandInPeripheral(service, commands.map { it.uuid }.toSet())

    @Test fun commandsReadWriteAndListenThroughTheLink() = runBlocking {
        val wifis = listOf(WiFi("office", SignalStrength.entries.last(), WifiProtectionType.entries.last()))
        val peripheral = glasses(ListWifi(), SetVolume(), ListenVolume(), SelectWifi(), SendAESKey())
        peripheral.values[ListWifi().uuid] = commandJson.encodeToString(ListSerializer(WiFi.serializer()), wifis).encodeToByteArray()
        val scope = CoroutineScope(Dispatchers.Default + Job())
        val link = LinkImpl(peripheral, DeviceType.Arc3, "Arc 3", scope)

        assertEquals(wifis, link.listWiFi().getOrThrow())
        assertEquals(Either.Success(Unit), link.setVolume(Percentage(40f)))
        val (uuid, bytes) = peripheral.written.last()
        assertEquals(SetVolume().uuid, uuid)
        assertEquals(Percentage(40f), SetVolume().decode(bytes))

        // the glasses refuse a Wi-Fi: their status comes back as the error it stands for
        peripheral.onWrite = { _, _ -> throw GattStatusException("refused", 135) }
        assertEquals(Either.Failure(GattWriteError.WrongPassword), link.selectWiFi("office"))

        link.listen()
        withTimeout(5_000) {
            while (!peripheral.notify(ListenVolume().uuid, commandJson.encodeToString(Percentage.serializer(), Percentage(55f)).encodeToByteArray())) delay(20)
            assertEquals(Percentage(55f), link.volume.first { it != null })
        }
        link.disconnect()
    }

    @Test fun anAesKeyGoesOutInChunksThatTheGlassesCanJoin() = runBlocking {
        val peripheral = glasses(SendAESKey())
        val link = LinkImpl(peripheral, DeviceType.Arc3, "Arc 3", CoroutineScope(Dispatchers.Default + Job()))
        val key = EncryptedBase64AESKey("k".repeat(1000))
        assertTrue(link.supportsEncryption)
        assertEquals(Either.Success(Unit), link.sendAESKey(key))
        val chunks = peripheral.written.map { SendAESKey().decode(it.second) }
        assertTrue(chunks.size > 1 && chunks.last().isLast)
        assertEquals(key.payload, chunks.joinToString("") { it.entry })
        link.disconnect()
    }
}
