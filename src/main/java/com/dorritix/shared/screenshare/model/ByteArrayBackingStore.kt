package com.dorritix.shared.screenshare.model

import io.ktor.utils.io.ByteWriteChannel
import io.ktor.utils.io.writeFully

/**
 * Represents a [MediaPacketBackingStore] that uses a [ByteArray] to store packet data.
 */
class ByteArrayBackingStore(
    private val byteArray: ByteArray,
) : MediaPacketBackingStore {

    override val size: Int
        get() = byteArray.size

    override suspend fun sendThrough(byteWriteChannel: ByteWriteChannel) {
        byteWriteChannel.writeFully(byteArray)
    }

    override fun intoByteArray(): ByteArray {
        // Returns the backing array itself, not a copy.
        return byteArray
    }
}
