/*
 * Serializes the keyboard on/off message: the base class writes the length and type byte, then one
 * flag byte follows, so size is 2 (type plus flag, excluding the 4-byte length).
 */
package com.dorritix.shared.screenshare.model

import com.dorritix.shared.utils.toByte

import io.ktor.utils.io.ByteWriteChannel
import io.ktor.utils.io.writeByte

/**
 * Packet informing about keyboard input activation.
 *
 * Size | Optional | Description
 * ---- | -------- | -----------
 *  4   |    No    | Info content size (2)
 *  1   |    No    | Message type (2)
 *  1   |    No    | Is keyboard on? (Boolean value)
 */
class KeyboardPacket(val isOn: Boolean) : MediaPacket(Type.KEYBOARD) {

    /**
     * 1 (type) + 1 (active)
     */
    override val size: Int
        get() = 2

    /**
     * @see MediaPacket.sendThrough
     */
    override suspend fun sendThrough(
        byteWriteChannel: ByteWriteChannel,
    ) {
        // The header must go out first, because the reader expects the length and type before the
        // flag.
        super.sendThrough(byteWriteChannel)

        byteWriteChannel.writeByte(isOn.toByte())
    }

    companion object {
        const val HEADER_SIZE = 1
    }
}
