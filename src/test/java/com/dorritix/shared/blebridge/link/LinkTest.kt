/*
 * Exercises LinkImpl against glasses built by standInGlasses, which answer only the commands they
 * are given. glasses() also resolves the matching Bluetooth device by its MAC address. The test
 * feeds and inspects the traffic through the peripheral's stored values, its written log, its
 * onWrite hook and its notify call. Each test builds a kable peripheral from that device on its
 * own scope, hands it to LinkImpl, and disconnects at the end.
 */
package com.dorritix.shared.blebridge.link

import android.host.GattError
import com.juul.kable.peripheral
import com.dorritix.common.DeviceType
import com.dorritix.common.Percentage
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
import org.junit.After
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config
import testing.standInGlasses
import testing.startCompanion
import testing.stopCompanion

/** The link to the glasses, through the command set, over the phone's radio to stand-in glasses that the test feeds. */
@RunWith(RobolectricTestRunner::class)
@Config(application = android.app.Application::class)
class LinkTest {
    /**
     * Runs at construction, so the companion graph is up before any test body; it is stopped after
     * each test.
     */
    init { startCompanion() }
    @After fun stop() = stopCompanion()
    private lateinit var device: android.bluetooth.BluetoothDevice
    /**
     * Sets device as a side effect, so call it before the kable peripheral and the LinkImpl are
     * built.
     */
    private fun glasses(vararg commands: Command<*>) = standInGlasses("Arc 3", true, *commands).let {
        device = android.bluetooth.BluetoothAdapter.getDefaultAdapter().getRemoteDevice(it.mac)
        it.peripheral
    }

    @Test fun commandsReadWriteAndListenThroughTheLink() = runBlocking {
        val wifis = listOf(WiFi("office", SignalStrength.entries.last(), WifiProtectionType.entries.last()))
        val peripheral = glasses(ListWifi(), SetVolume(), ListenVolume(), SelectWifi(), SendAESKey())
        // ListWifi reads this stored value, so it must be in the command's JSON encoding of the
        // list.
        peripheral.values[ListWifi().uuid] = commandJson.encodeToString(ListSerializer(WiFi.serializer()), wifis).encodeToByteArray()
        val scope = CoroutineScope(Dispatchers.Default + Job())
        val link = LinkImpl(scope.peripheral(device), DeviceType.Arc3, "Arc 3", scope)

        assertEquals(wifis, link.listWiFi().getOrThrow())
        assertEquals(Either.Success(Unit), link.setVolume(Percentage(40f)))
        // The last write is the volume command, and decoding its bytes gives back 40 percent.
        val (uuid, bytes) = peripheral.written.last()
        assertEquals(SetVolume().uuid, uuid)
        assertEquals(Percentage(40f), SetVolume().decode(bytes))

        // the glasses refuse a Wi-Fi: their status comes back as the error it stands for
        peripheral.onWrite = { _, _ -> throw GattError(135) }
        assertEquals(Either.Failure(GattWriteError.WrongPassword), link.selectWiFi("office"))

        link.listen()
        withTimeout(5_000) {
            // Resends every 20 ms, within the 5 s timeout, until notify reports delivery; the
            // volume flow then yields its first non-null value.
            while (!peripheral.notify(ListenVolume().uuid, commandJson.encodeToString(Percentage.serializer(), Percentage(55f)).encodeToByteArray())) delay(20)
            assertEquals(Percentage(55f), link.volume.first { it != null })
        }
        link.disconnect()
    }

    @Test fun anAesKeyGoesOutInChunksThatTheGlassesCanJoin() = runBlocking {
        val peripheral = glasses(SendAESKey())
        val scope = CoroutineScope(Dispatchers.Default + Job())
        val link = LinkImpl(scope.peripheral(device), DeviceType.Arc3, "Arc 3", scope)
        // A 1000-character key is too long for one write, so the link has to send it in several
        // chunks.
        val key = EncryptedBase64AESKey("k".repeat(1000))
        assertTrue(link.supportsEncryption)
        assertEquals(Either.Success(Unit), link.sendAESKey(key))
        val chunks = peripheral.written.map { SendAESKey().decode(it.second) }
        assertTrue(chunks.size > 1 && chunks.last().isLast)
        // Joining the decoded entries in the order they were written rebuilds the payload, and the
        // last chunk carries isLast.
        assertEquals(key.payload, chunks.joinToString("") { it.entry })
        link.disconnect()
    }
}
