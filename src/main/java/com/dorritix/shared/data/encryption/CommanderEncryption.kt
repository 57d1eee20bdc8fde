package com.dorritix.shared.data.encryption

import com.diamondedge.logging.logging
import com.dorritix.shared.domain.model.LongChunkedValue
import dev.whyoleg.cryptography.algorithms.asymmetric.RSA
import dev.whyoleg.cryptography.algorithms.digest.SHA512
import io.ktor.util.decodeBase64Bytes
import kotlinx.coroutines.currentCoroutineContext
import kotlinx.coroutines.ensureActive
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.filterNotNull
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock

/**
 * Handles receiving and decrypting AES key chunks from a linked Commander device.
 *
 * Chunk reassembly uses a [Mutex] because the incoming messages for chunks are received concurrently
 *
 * Once all chunks have been collected, the master decrypts the payload using the stored RSA private key and initializes [SharedEncryption.aesKey].
 */
object CommanderEncryption {
    private val log = logging()

    /**
     * The RSA private key format used when decoding the received RSA private key.
     * PEM Generic is used because the key is received as a PEM-encoded base64 string.
     */
    val rsaPrivateKeyFormat = RSA.PrivateKey.Format.PEM.Generic

    /**
     * The RSA private key set by [setPrivateRSAKeyBlocking].
     * Decryption of the AES key waits until this key is available.
     */
    private val rsaPrivateKey: MutableStateFlow<RSA.OAEP.PrivateKey?> = MutableStateFlow(null)

    /**
     * The digest algorithm used when decoding the RSA private key.
     */
    private val digest = SHA512

    /**
     * Mutex acquired before any read or write to [keyChunks].
     */
    private val chunksMutex = Mutex()

    /**
     * Ordered list of received key chunks.
     *
     * Once the last chunk is received the list is joined into a single [EncryptedBase64AESKey].
     *
     * The field must only be accessed while [chunksMutex] is held.
     */
    private val keyChunks: MutableList<String> = mutableListOf()

    /**
     * Decodes and stores the RSA private key, given as a base64-encoded PEM string.
     *
     * Decryption of the AES key blob waits until this key has been set.
     */
    fun setPrivateRSAKeyBlocking(base64Key: String) {
        // Replacing the value later lets any pending await resume with the newest key. A decode
        // error is thrown to the caller and leaves the previous key in place.
        rsaPrivateKey.value = SharedEncryption.rsa.privateKeyDecoder(digest).decodeFromBlocking(
            rsaPrivateKeyFormat,
            base64Key.decodeBase64Bytes()
        )
    }

    /**
     * Adds a single chunk received from the linked device and marks encryption as supported
     * by the linked device.
     *
     * When the last chunk is received, all chunks are joined, decrypted, and used to initialize
     * [SharedEncryption.aesKey]; the collected chunks are then cleared.
     *
     * @param chunk the received chunk
     */
    suspend fun addAESKeyChunk(
        chunk: LongChunkedValue<String>
    ): Result<Unit> = chunksMutex.withLock {
        log.d { "Added chunk" }
        keyChunks.add(chunk.entry)

        // Set on every chunk, before the key is decrypted, so the flag is true even if decryption
        // later fails.
        SharedEncryption.setEncryptionSupportedByLinkedDevice(true)

        if (chunk.isLast) {
            // Chunks are joined in the order they were added under the mutex, so the ciphertext is
            // correct only when chunks arrive in sending order.
            val key = EncryptedBase64AESKey(keyChunks.joinToString(""))
            val res = decryptAndSetAESKey(key)
            // Runs whether decryption succeeded or failed, so a bad blob never carries over into
            // the next exchange; the failure is still returned through res.
            clearKeyChunksInternal()
            res
        } else {
            Result.success(Unit)
        }
    }

    /**
     * Takes the mutex, so the count never reflects a list that is being cleared or joined.
     */
    suspend fun getKeyChunksAmount(): Int = chunksMutex.withLock {
        keyChunks.size
    }

    /**
     * Clears any partially received chunks and prepares for a fresh key exchange.
     */
    suspend fun clearKeyChunks() {
        chunksMutex.withLock {
            clearKeyChunksInternal()
        }
    }

    private fun clearKeyChunksInternal() {
        log.d { "Clearing key chunks" }

        keyChunks.clear()
    }

    /**
     * Awaits the RSA private key, decrypts [key] with it and decodes the result as an AES-CTR key.
     *
     * The resulting AES-CTR key is stored in [SharedEncryption.aesKey] on success.
     * On failure, the error is only logged and returned, and [SharedEncryption.aesKey] is left unchanged.
     */
    private suspend fun decryptAndSetAESKey(key: EncryptedBase64AESKey): Result<Unit> = runCatching {
        log.d { "Decrypting $key" }
        // Suspends until setPrivateRSAKeyBlocking has run. Because the caller still holds
        // chunksMutex, every other chunk add, count or clear waits until the key arrives.
        val privateKey = awaitPrivateKey()
        // The key is assigned before markEncryptionReady is called, so anything waiting for
        // readiness sees the new key.
        SharedEncryption.setAesKey(SharedEncryption.aes.keyDecoder()
            .decodeFrom(SharedEncryption.aesKeyFormat, key.decrypt(privateKey).payload))
        log.d { "Successfully set AES key" }
        SharedEncryption.markEncryptionReady()
    }.onFailure { e ->
        currentCoroutineContext().ensureActive()
        log.e(e) { "Failed to decrypt AES key" }
    }

    /**
     * Awaits and returns the RSA private key set by [setPrivateRSAKeyBlocking].
     */
    private suspend fun awaitPrivateKey(): RSA.OAEP.PrivateKey = rsaPrivateKey.filterNotNull().first()

    /**
     * Base64-decodes the encrypted key and decrypts it with the RSA private key.
     */
    private suspend fun EncryptedBase64AESKey.decrypt(privateKey: RSA.OAEP.PrivateKey): AESKey =
        AESKey(privateKey.decryptor().decrypt(payload.decodeBase64Bytes()))

    /**
     * Wrapping the bytes keeps decrypted key material separate from plain byte arrays without
     * adding an allocation.
     */
    @JvmInline
    private value class AESKey(val payload: ByteArray)
}
