/*
 * Keeps the companion's RSA public key in a state flow and uses it to wrap a new AES key.
 * decodePublicRSAKey decodes the key on a background IO scope, so generateAndSetAESKey suspends
 * until a key has been published. The new AES key is stored in SharedEncryption before its
 * encrypted form is returned.
 */
package com.dorritix.shared.data.encryption

import com.diamondedge.logging.logging
import com.dorritix.coroutines.AppDispatchers
import dev.whyoleg.cryptography.DelicateCryptographyApi
import dev.whyoleg.cryptography.algorithms.asymmetric.RSA
import dev.whyoleg.cryptography.algorithms.symmetric.SymmetricKeySize
import io.ktor.util.decodeBase64Bytes
import io.ktor.util.encodeBase64
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.filterNotNull
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.launch
import org.koin.core.component.KoinComponent
import org.koin.core.component.inject

object CompanionEncryption: KoinComponent {
    private val log = logging()

    /**
     * Stays null until a decode succeeds; a later decode replaces the earlier key.
     */
    internal val RSAPublicKey = MutableStateFlow<RSA.OAEP.PublicKey?>(null)

    @OptIn(DelicateCryptographyApi::class)
    @Suppress("MemberVisibilityCanBePrivate")
    val rsaPublicKeyFormat = RSA.PublicKey.Format.PEM.Generic

    fun decodePublicRSAKey(key: String) {
        // Returns at once; if decoding throws, the coroutine fails and the previous value is kept.
        scope.launch {
            RSAPublicKey.value = SharedEncryption.rsa
                .publicKeyDecoder(SharedEncryption.digest)
                .decodeFrom(rsaPublicKeyFormat, key.decodeBase64Bytes())
        }
    }

    suspend fun generateAndSetAESKey(): EncryptedBase64AESKey {
        // Waits for the first non-null key, so this never resumes if no key is decoded.
        val publicKey: RSA.OAEP.PublicKey = RSAPublicKey.filterNotNull().first()
        // Generate a new AES key and store it as the shared key
        val aesKey = SharedEncryption.aes.keyGenerator(SymmetricKeySize.B192).generateKey()
        SharedEncryption.setAesKey(aesKey)
        // Encode the key and encrypt it with the companion's public RSA key
        val aesKeyBytes: ByteArray = aesKey.encodeTo(SharedEncryption.aesKeyFormat)
        val encryptedKey = publicKey.encryptor().encrypt(aesKeyBytes)
        return EncryptedBase64AESKey(encryptedKey.encodeBase64())
    }

    private val appDispatchers by inject<AppDispatchers>()
    /**
     * Creating the scope resolves appDispatchers when the object is first touched, so Koin must
     * already be started by then.
     */
    private val scope = CoroutineScope(appDispatchers.IO)
}
