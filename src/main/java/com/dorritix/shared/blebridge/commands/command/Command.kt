package com.dorritix.shared.blebridge.commands.command

import com.dorritix.shared.data.encryption.EncryptionMode
import com.dorritix.shared.data.encryption.SharedEncryption
import java.util.UUID
import kotlinx.serialization.KSerializer

/**
 * Commands that exchange information between the companion app and headset.
 *
 * @param T The type of data the command holds.
 * @param name The name of the command.
 * @param encryptionMode The encryption mode to use for this command.
 */
sealed class Command<T>(
    val name: String,
    private val encryptionMode: EncryptionMode = EncryptionMode.NONE,
) {
    /**
     * Each command is addressed by this UUID, so it must be unique within the catalog and must
     * match on both sides of the link.
     */
    abstract val uuid: UUID
    abstract val kSerializer: KSerializer<T>

    /**
     * Encodes the data to the byte array.
     * @param t The data to encode.
     * @return The byte array encoded data.
     */
    open suspend fun encode(t: T): ByteArray {
        // Serialize before encrypting: encryption works on the UTF-8 bytes of the JSON text, and
        // decode reverses the steps in the opposite order.
        val data = commandJson.encodeToString(kSerializer, t)
        return SharedEncryption.encrypt(data.encodeToByteArray(), encryptionMode)
    }

    /**
     * Decodes the byte array to the data.
     * @param byteArray The byte array to decode.
     * @return The decoded data.
     */
    open suspend fun decode(byteArray: ByteArray): T {
        // Decrypt with the same mode used to encode, or the bytes will not decode as UTF-8 JSON.
        val data = SharedEncryption.decrypt(byteArray, encryptionMode)
        return commandJson.decodeFromString(kSerializer, data.decodeToString())
    }

    /**
     * Decodes the byte array as a flat object array, with best effort for truncated data.
     * @param byteArray The byte array to decode.
     * @return The decoded data.
     */
    open suspend fun decodeFlatObjectArrayBestEffort(byteArray: ByteArray): T {
        // Only the JSON parsing is best effort; decryption still has to succeed on the whole byte
        // array.
        val data = SharedEncryption.decrypt(byteArray, encryptionMode)
        return commandJson.decodeFlatObjectArray(kSerializer, data.decodeToString())
    }
}
