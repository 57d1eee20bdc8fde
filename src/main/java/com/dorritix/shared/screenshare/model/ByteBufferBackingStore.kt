/*
 * Wraps a ByteBuffer so a packet's remaining bytes can be sized, streamed to a ktor channel or
 * copied out.
 */
package com.dorritix.shared.screenshare.model

import io.ktor.util.moveToByteArray
import io.ktor.utils.io.ByteWriteChannel
import io.ktor.utils.io.writeFully
import java.nio.ByteBuffer

/**
 * Represents a [MediaPacketBackingStore] that uses a [ByteBuffer] to store packet data.
 */
class ByteBufferBackingStore(
    private val store: ByteBuffer,
) : MediaPacketBackingStore {

    override val size: Int
        get() = store.remaining()

    override suspend fun sendThrough(byteWriteChannel: ByteWriteChannel) {
        byteWriteChannel.writeFully(store)
    }

    /**
     * Reading the bytes out moves the position to the limit, so size becomes zero afterwards.
     */
    override fun intoByteArray(): ByteArray {
        return store.moveToByteArray()
    }
}
