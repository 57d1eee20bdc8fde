package com.dorritix.shared.data.encryption

import com.diamondedge.logging.logging
import dev.whyoleg.cryptography.CryptographyProvider
import dev.whyoleg.cryptography.algorithms.asymmetric.RSA
import dev.whyoleg.cryptography.algorithms.digest.SHA512
import dev.whyoleg.cryptography.algorithms.symmetric.AES
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.filterNotNull
import kotlinx.coroutines.flow.first

/**
 * A singleton object that handles encryption and decryption operations.
 */
internal object SharedEncryption {
    private val log = logging()

    /**
     * Whether the linked device supports encryption,
     * used with EncryptionMode.IF_SUPPORTED to determine if encryption should be used.
     */
    private var isEncryptionSupportedByLinkedDevice = false

    /**
     * The RSA-OAEP provider, raw key format and SHA-512 digest are public for use outside this
     * object.
     */
    val rsa = CryptographyProvider.Default.get(RSA.OAEP)
    val aes = CryptographyProvider.Default.get(AES.CTR)
    val aesKeyFormat = AES.Key.Format.RAW
    val digest = SHA512

    private val aesKey = MutableStateFlow<AES.CTR.Key?>(null)
    private val isEncryptionReady = MutableStateFlow<Boolean>(false)

    /**
     * Encrypts the given binary data based on the specified encryption mode.
     *
     * @param data The binary data to be encrypted.
     * @param encryptionMode The mode of encryption to apply.
     * @return The encrypted binary data.
     */
    suspend fun encrypt(data: ByteArray, encryptionMode: EncryptionMode): ByteArray {
        return when (encryptionMode) {
            EncryptionMode.NONE -> data
            EncryptionMode.IF_SUPPORTED -> {
                // Before setEncryptionSupportedByLinkedDevice(true) is called, or after reset,
                // IF_SUPPORTED passes data through unencrypted.
                if (isEncryptionSupportedByLinkedDevice)
                    encrypt(data)
                else
                    data
            }

            // REQUIRED never falls back to plaintext; it suspends until a key is set and marked
            // ready, with no timeout.
            EncryptionMode.REQUIRED -> encrypt(data)
        }
    }

    /**
     * Decrypts the given binary data based on the specified encryption mode.
     *
     * @param data The binary data to be decrypted.
     * @param encryptionMode The mode of encryption to apply.
     * @return The decrypted binary data.
     */
    suspend fun decrypt(data: ByteArray, encryptionMode: EncryptionMode): ByteArray {
        return when (encryptionMode) {
            EncryptionMode.NONE -> data
            EncryptionMode.IF_SUPPORTED -> {
                if (isEncryptionSupportedByLinkedDevice)
                    decrypt(data)
                else
                    data
            }

            EncryptionMode.REQUIRED -> decrypt(data)
        }
    }

    private suspend fun encrypt(data: ByteArray): ByteArray {
        val key = waitEncryptionReady()
        // A new cipher is created from the key on each call; the two sides must share the same
        // AES-CTR key for decrypt to reverse encrypt.
        return key.cipher().encrypt(data)
    }

    private suspend fun decrypt(data: ByteArray): ByteArray {
        val key = waitEncryptionReady()
        return key.cipher().decrypt(data)
    }

    fun setAesKey(key: AES.CTR.Key) {
        // Clearing readiness before swapping the key makes callers wait for a fresh
        // markEncryptionReady instead of using the new key immediately.
        isEncryptionReady.value = false
        aesKey.value = key
    }

    fun markEncryptionReady() {
        log.debug { "Encryption is ready" }
        isEncryptionReady.value = true
    }

    fun setEncryptionSupportedByLinkedDevice(supported: Boolean) {
        log.debug { "Encryption supported by linked device: $supported" }
        isEncryptionSupportedByLinkedDevice = supported
    }

    fun reset() {
        log.debug { "Reset" }
        // Readiness is cleared before the key is nulled, so pending encrypt or decrypt calls keep
        // waiting rather than seeing a ready state with no key.
        isEncryptionReady.value = false
        aesKey.value = null
        isEncryptionSupportedByLinkedDevice = false
    }

    /**
     * Wait until the encryption is ready.
     *
     * @return The AES key used for encryption.
     */
    private suspend fun waitEncryptionReady(): AES.CTR.Key {
        // Suspends until markEncryptionReady has run after the latest key or reset; reading the
        // key first could return a key that is set but not yet confirmed ready.
        isEncryptionReady.first { it }
        return aesKey.filterNotNull().first()
    }
}
