/*
 * Abstracts where a packet's payload lives, exposing it as a byte array, as a channel write, or as
 * its size.
 */
package com.dorritix.shared.screenshare.model

import io.ktor.utils.io.ByteWriteChannel

/**
 * Defines a common interface for using a backing storage for [MediaPacket]s.
 *
 * @property size Backing storage size.
 */
interface MediaPacketBackingStore {

    fun intoByteArray(): ByteArray

    suspend fun sendThrough(byteWriteChannel: ByteWriteChannel)

    val size: Int
}
