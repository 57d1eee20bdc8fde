/*
 * Models one video frame or stream-control packet and writes it to a Ktor channel: the base packet
 * header, then a one-byte flag, an eight-byte presentation timestamp and the payload. The
 * companion splits a codec config buffer into SPS and PPS parts by searching for the second start
 * code.
 */
package com.dorritix.shared.screenshare.model

import com.dorritix.shared.screenshare.firstIndexOfPattern
import io.ktor.utils.io.ByteWriteChannel
import io.ktor.utils.io.writeByte
import io.ktor.utils.io.writeLong

class VideoPacket(
    val flag: Flag,
    @Suppress("MemberVisibilityCanBePrivate")
    val presentationTimeStamp: Long,
    @Suppress("MemberVisibilityCanBePrivate")
    val payload: MediaPacketBackingStore
): MediaPacket(Type.VIDEO) {

    companion object {
        /**
         * Nine bytes: one flag byte plus an eight-byte timestamp.
         */
        const val HEADER_SIZE = Byte.SIZE_BYTES + Long.SIZE_BYTES

        /**
         * Skips the first four bytes so the leading start code is not matched, then finds the next
         * 00 00 00 01. Everything before that code is SPS and the rest is PPS; for example, a
         * match at index 10 of the sub-array splits the buffer at 14. Throws if no second start
         * code exists.
         */
        fun getStreamSettings(buffer: ByteArray): StreamSettings {
            val offset = 4
            val profileIndicationAvcSPS = byteArrayOf(0x00, 0x00, 0x00, 1)
            val sub = buffer.copyOfRange(offset, buffer.size)
            val spsAnchor = sub.firstIndexOfPattern(profileIndicationAvcSPS)
            return spsAnchor?.let {
                val sps = ByteArray(it + offset)
                buffer.copyInto(sps, 0, 0, it + offset)
                val pps = ByteArray(buffer.size - sps.size)
                buffer.copyInto(pps, 0, it + offset, buffer.size)
                StreamSettings(pps, sps)
            } ?: throw IllegalArgumentException("Couldn't get stream settings as SPS and PPS anchors not found")
        }
    }

    enum class Flag(
        val type: Byte
    ) {
        FRAME(0x00.toByte()),
        KEY_FRAME(0x01.toByte()),
        CONFIG(0x02.toByte()),
        END(0x04.toByte());

        val flag: Byte
            get() = type

        companion object {
            /**
             * Maps a wire byte back to its flag and returns null for any unlisted value, such as
             * 0x03.
             */
            fun getFlag(value: Byte) = entries.firstOrNull {
                it.flag == value
            }
        }
    }

    data class StreamSettings(
        @Suppress("ArrayInDataClass")
        val pps: ByteArray,
        @Suppress("ArrayInDataClass")
        val sps: ByteArray
    ) {
        /**
         * The content hash is computed once, on first toString, so printing shows a digest instead
         * of the raw bytes.
         */
        private val _hashCode by lazy {
            hashCode()
        }

        override fun equals(other: Any?): Boolean {
            if (this === other) return true
            if (other == null || javaClass != other.javaClass) return false

            other as StreamSettings

            if (!pps.contentEquals(other.pps)) return false
            if (!sps.contentEquals(other.sps)) return false

            return true
        }

        override fun hashCode(): Int {
            var result = pps.contentHashCode()
            result = 31 * result + sps.contentHashCode()
            return result
        }

        override fun toString(): String {
            return "StreamSettings(hash=$_hashCode)"
        }
    }
    // One extra byte for the base packet header written before this packet's header
    override val size: Int
        get() =  HEADER_SIZE + 1 + payload.size

    /**
     * Writes fields in the order that size counts them: the base header byte, the flag, the
     * timestamp, then the payload.
     */
    override suspend fun sendThrough(
        byteWriteChannel: ByteWriteChannel
    ) {
        super.sendThrough(byteWriteChannel)
        byteWriteChannel.writeByte(flag.type)
        byteWriteChannel.writeLong(presentationTimeStamp)
        payload.sendThrough(byteWriteChannel)
    }

    override fun toString(): String {
        return "VideoPacket(flag=$flag, presentationTimeStamp=$presentationTimeStamp, size=$size)"
    }


}
