/*
 * Frames media messages on a byte stream as a 4-byte length, a type byte and a type-specific
 * payload. Subclasses write by calling the base sendThrough for the header and then appending
 * their own fields. The companion's read consumes one whole frame, dispatches on the type byte and
 * builds a VideoPacket or KeyboardPacket. Expected failures come back as Either.Failure with a
 * MediaPacketError rather than as exceptions.
 */
package com.dorritix.shared.screenshare.model

import com.diamondedge.logging.logging
import com.dorritix.shared.data.encryption.EncryptionMode
import com.dorritix.shared.data.encryption.SharedEncryption
import com.dorritix.shared.domain.model.errors.Either
import com.dorritix.shared.utils.toBool

import io.ktor.utils.io.ByteReadChannel
import io.ktor.utils.io.ByteWriteChannel
import io.ktor.utils.io.readInt
import io.ktor.utils.io.readPacket
import io.ktor.utils.io.writeByte
import io.ktor.utils.io.writeInt
import io.ktor.utils.io.core.readFully
import io.ktor.utils.io.core.remaining

import java.io.IOException

import kotlinx.coroutines.channels.ClosedReceiveChannelException

/**
 * Base packet for media transfer.
 *
 * Size | Optional | Description
 * ---- | -------- | -----------
 *  4   |    No    | Content size
 *  1   |    No    | Message type (1 - video, 2 - keyboard, ...)
 */
sealed class MediaPacket(val type: Type) {

    /**
     * Content size, including the type byte.
     */
    abstract val size: Int

    /**
     * Sends headers data to the [byteWriteChannel].
     */
    open suspend fun sendThrough(
        byteWriteChannel: ByteWriteChannel,
    ) {
        // The length counts the type byte and payload but not these 4 bytes, so a keyboard frame
        // occupies 4 + 2 = 6 bytes on the wire.
        byteWriteChannel.writeInt(size)
        byteWriteChannel.writeByte(type.type)
    }

    /**
     * Packet type.
     */
    enum class Type(val type: Byte) {
        VIDEO(1),
        KEYBOARD(2);

        companion object {
            /**
             * Returns null for an unrecognized byte, and read turns that into UnknownType.
             */
            fun getType(value: Byte) = entries.firstOrNull { it.type == value }
        }
    }

    companion object {

        private val log = logging()

        /**
         * 1 (type)
         */
        const val HEADER_SIZE = 1

        /**
         * Reads the next media packet from [readChannel].
         *
         * @param readChannel The channel to read from.
         *
         * @return The appropriate [MediaPacket] or [MediaPacketError].
         */
        suspend fun read(readChannel: ByteReadChannel): Either<MediaPacketError, MediaPacket> {
            return try {
                val size = readChannel.readInt()
                // A frame must hold at least the type byte; this also rejects zero and negative
                // lengths before any payload is read.
                if (size < HEADER_SIZE) {
                    log.e { "Invalid packet size $size" }
                    return Either.Failure(MediaPacketError.IOError)
                }
                // The whole frame is read up front, so the early returns below still leave the
                // channel at the next frame boundary.
                val packet = readChannel.readPacket(size)

                val typeValue = packet.readByte()
                val type = Type.getType(typeValue)
                if (type == null) {
                    log.e { "Unknown type $typeValue" }
                    return Either.Failure(MediaPacketError.UnknownType)
                }

                val mediaPacket = when (type) {
                    Type.VIDEO -> {
                        val flagValue = packet.readByte()
                        val flag = VideoPacket.Flag.getFlag(flagValue)
                        if (flag == null) {
                            log.e { "Unknown flag $flagValue" }
                            return Either.Failure(MediaPacketError.UnknownType)
                        }

                        // A video payload is a flag byte, an 8-byte timestamp, then media bytes;
                        // with size 100 that leaves 100 - 1 - 1 - 8 = 90 bytes.
                        val pts = packet.readLong()
                        val buffer = ByteArray((packet.remaining).toInt())
                        packet.readFully(buffer)

                        // The leftover bytes go through SharedEncryption.decrypt in IF_SUPPORTED
                        // mode before being wrapped in a ByteArrayBackingStore.
                        val decryptedBytes = SharedEncryption.decrypt(buffer, EncryptionMode.IF_SUPPORTED)

                        VideoPacket(flag, pts, ByteArrayBackingStore(decryptedBytes))
                    }
                    Type.KEYBOARD -> {
                        val isOn = packet.readByte().toBool()
                        KeyboardPacket(isOn)
                    }
                }

                log.v { "Received $mediaPacket" }

                return Either.Success(mediaPacket)
            } catch (e: IOException) {
                log.e(e) { "Failed to read media packet" }
                Either.Failure(MediaPacketError.IOError)
            } catch (e: ClosedReceiveChannelException) {
                log.e(e) { "Channel is closed" }
                Either.Failure(MediaPacketError.ClosedChannel)
            } catch (e: Exception) {
                // Other exceptions count as a closed channel only when their message contains
                // ENOTCONN (57), ignoring case.
                if (e.message?.contains("ENOTCONN (57)", ignoreCase = true) == true) {
                    log.e(e) { "Socket disconnected" }
                    return Either.Failure(MediaPacketError.ClosedChannel)
                }
                // Anything else, including coroutine cancellation, propagates to the caller.
                throw e
            }
        }
    }
}
