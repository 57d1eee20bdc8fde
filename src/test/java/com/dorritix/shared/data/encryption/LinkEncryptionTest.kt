/*
 * Tests the key exchange and the encrypted writes between companion and glasses in three ways. The
 * first test plays both sides in one process, and after SharedEncryption.reset the glasses side
 * rebuilds the AES key from the chunks alone and decrypts what the companion encrypted. The second
 * connects the full companion to glasses in range and checks that a key write comes before a Wi-Fi
 * write whose bytes do not show the password. The third feeds chunks that cannot unwrap.
 * SharedEncryption and Koin are global, so both are cleared after each test.
 */
package com.dorritix.shared.data.encryption

import com.dorritix.coroutines.AppDispatchers
import com.dorritix.shared.domain.model.LongChunkedValue
import dev.whyoleg.cryptography.algorithms.asymmetric.RSA
import io.ktor.util.encodeBase64
import kotlinx.coroutines.runBlocking
import kotlinx.coroutines.withTimeout
import org.junit.After
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config
import com.dorritix.shared.blebridge.commands.command.ConnectToWifiWpaPsk
import com.dorritix.shared.blebridge.commands.command.SendAESKey
import com.dorritix.shared.domain.model.WifiConnectionInfo
import android.host.StandInAdvertisement
import android.host.StandInPeripheral
import testing.connectedToGlassesInRange
import testing.pumping
import testing.standInGlasses
import testing.startCompanion
import testing.stopCompanion
import testing.waitFor
import org.koin.core.context.startKoin
import org.koin.core.context.stopKoin
import org.koin.dsl.module

/**
 * C15: glasses that take a key get one when they connect, and the writes that follow are encrypted;
 * the AES key that the companion makes and wraps with the glasses' RSA public key reaches the
 * glasses side in chunks, is unwrapped there, and what one side encrypts the other reads back.
 */
@RunWith(RobolectricTestRunner::class)
@Config(application = android.app.Application::class)
class LinkEncryptionTest {
    /**
     * Every test leaves global state behind, so both must be cleared before the next test runs.
     */
    @After fun stop() { stopKoin(); SharedEncryption.reset() }

    @Test fun aCommandEncryptedByTheCompanionReadsBackOnTheGlasses() = runBlocking {
        startKoin { modules(module { single { AppDispatchers() } }) }
        // A single generated key pair serves both sides: the public half goes to the companion,
        // the private half to the glasses side.
        val keys = SharedEncryption.rsa.keyPairGenerator(digest = SharedEncryption.digest).generateKey()
        CompanionEncryption.decodePublicRSAKey(keys.publicKey.encodeTo(RSA.PublicKey.Format.PEM.Generic).encodeBase64())
        CommanderEncryption.setPrivateRSAKeyBlocking(keys.privateKey.encodeTo(RSA.PrivateKey.Format.PEM.Generic).encodeBase64())

        // companion: a new key, wrapped, sent in chunks that fit a BLE write; then a command encrypted
        val wrapped = withTimeout(10_000) { CompanionEncryption.generateAndSetAESKey() }
        // The wrapped key is cut to the size the value reports as optimal, and it must need more
        // than one chunk.
        val chunkSize = wrapped.optimalChunkSize()
        val chunks = wrapped.payload.chunked(chunkSize)
        assertTrue(chunks.size > 1)
        // The key is marked ready before the command is encrypted with REQUIRED, whose output must
        // differ from the plain bytes.
        SharedEncryption.markEncryptionReady()
        val command = """{"command":"ListWifi"}""".encodeToByteArray()
        val sent = SharedEncryption.encrypt(command, EncryptionMode.REQUIRED)
        assertFalse(sent.contentEquals(command))
        // without encryption, or before the glasses said they support it, data passes as it is
        assertArrayEquals(command, SharedEncryption.encrypt(command, EncryptionMode.IF_SUPPORTED))

        // glasses: a fresh side that only has the chunks
        SharedEncryption.reset()
        // Each chunk carries its index and the total, so the glasses side knows when it has the
        // whole key.
        chunks.forEachIndexed { index, chunk ->
            assertTrue(CommanderEncryption.addAESKeyChunk(LongChunkedValue(chunk, index, chunks.size)).isSuccess)
        }
        // No pending chunks remain after the last one, which shows that the chunks were joined and
        // consumed.
        assertEquals(0, CommanderEncryption.getKeyChunksAmount())
        // Decrypting the companion's bytes with the rebuilt key gives the original command back.
        assertArrayEquals(command, SharedEncryption.decrypt(sent, EncryptionMode.IF_SUPPORTED))
    }

    @Test fun connectedGlassesThatTakeAKeyGetItThenEncryptedWrites() {
        val glasses = standInGlasses("Arc3 Demo", true, SendAESKey(), ConnectToWifiWpaPsk())
        // The glasses are put in range before the companion starts, and the finally block empties
        // the range again.
        StandInAdvertisement.inRange.value = listOf(glasses)
        startCompanion()
        try {
            val link = connectedToGlassesInRange().link.value!!
            val peripheral = glasses.peripheral as StandInPeripheral
            // The key must be written after connecting, before the Wi-Fi write is checked.
            waitFor("the key") { peripheral.written.any { it.first == SendAESKey().uuid } }
            val info = WifiConnectionInfo.WifiSimpleConnectionInfo.WifiWpaPskConnectionInfo("lab", "secret")
            // pumping keeps the main looper running while the suspending write waits.
            pumping { link.connectToWifiWpaPsk(info) }
            val sent = peripheral.written.last { it.first == ConnectToWifiWpaPsk().uuid }.second
            // The last Wi-Fi write, decoded as text, must not contain the password in plain form.
            assertFalse("secret" in sent.decodeToString())
        } finally {
            stopCompanion()
            StandInAdvertisement.inRange.value = emptyList()
        }
    }

    @Test fun aKeyThatDoesNotUnwrapFailsAndLeavesNoChunksBehind() = runBlocking {
        val keys = SharedEncryption.rsa.keyPairGenerator(digest = SharedEncryption.digest).generateKey()
        CommanderEncryption.setPrivateRSAKeyBlocking(keys.privateKey.encodeTo(RSA.PrivateKey.Format.PEM.Generic).encodeBase64())
        // The first of two chunks is only stored, so the call succeeds and one chunk is pending.
        assertTrue(CommanderEncryption.addAESKeyChunk(LongChunkedValue("bm90IGEga2V5", 0, 2)).isSuccess)
        assertEquals(1, CommanderEncryption.getKeyChunksAmount())
        // With the second chunk the joined value fails to unwrap with the private key, and the
        // failure also clears the stored chunks, so the count drops to 0.
        assertTrue(CommanderEncryption.addAESKeyChunk(LongChunkedValue("AAAA", 1, 2)).isFailure)
        assertEquals(0, CommanderEncryption.getKeyChunksAmount())
    }
}
