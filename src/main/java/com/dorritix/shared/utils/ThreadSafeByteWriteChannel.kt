/*
 * Wraps a Ktor write channel so that coroutines take turns through one mutex, and reads
 * length-prefixed protobuf messages that have passed through SharedEncryption. Writers pass a
 * block that has sole use of the channel until it returns. close takes the same lock, so it waits
 * for any write in progress.
 */
package com.dorritix.shared.utils

import com.dorritix.shared.data.encryption.EncryptionMode
import com.dorritix.shared.data.encryption.SharedEncryption
import io.ktor.network.sockets.Socket
import io.ktor.network.sockets.openWriteChannel
import io.ktor.utils.io.ByteReadChannel
import io.ktor.utils.io.ByteWriteChannel
import io.ktor.utils.io.InternalAPI
import io.ktor.utils.io.close
import io.ktor.utils.io.readFully
import io.ktor.utils.io.readInt
import kotlinx.coroutines.CoroutineDispatcher
import kotlinx.coroutines.runBlocking
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock
import kotlinx.coroutines.withContext
import kotlinx.serialization.ExperimentalSerializationApi
import kotlinx.serialization.decodeFromByteArray
import kotlinx.serialization.protobuf.ProtoBuf
import java.io.ByteArrayOutputStream
import java.io.IOException

class ThreadSafeByteWriteChannel(
    private val byteWriteChannel: ByteWriteChannel,
    private val ioDispatcher: CoroutineDispatcher
) {

    private val mutex = Mutex()

    val isClosedForWrite
        get() = byteWriteChannel.isClosedForWrite

    fun close(cause: Throwable? = null) {
        // runBlocking holds the calling thread until the lock is free, so calling close from
        // inside a write block would wait forever, since Mutex is not reentrant.
        runBlocking {
            mutex.withLock {
                byteWriteChannel.close(cause)
            }
        }
    }

    /**
     * Switches to ioDispatcher before taking the lock and returns whatever block returns.
     */
    suspend fun <T> write(block: suspend (ByteWriteChannel) -> T) = withContext(ioDispatcher) {
        mutex.withLock {
            block(byteWriteChannel)
        }
    }
}

fun Socket.openThreadSafeWriteChannel(
    autoFlush: Boolean = false,
    ioDispatcher: CoroutineDispatcher
) = ThreadSafeByteWriteChannel(
    openWriteChannel(autoFlush),
    ioDispatcher
)

/**
 * Reads protobuf serialized object from ByteReadChannel
 * @param T The type of the object to be read
 * @return The deserialized object
 */
@OptIn(ExperimentalSerializationApi::class, InternalAPI::class)
internal suspend inline fun <reified T> ByteReadChannel.readProtobufObject(): T {
    val size = readInt()
    if (size < 0) {
        throw IOException("Invalid message size: $size")
    }
    // The 8192 cap stops a large declared size from allocating its whole buffer up front.
    val output = ByteArrayOutputStream(minOf(size, 8192))
    var remaining = size
    // Reads in chunks of at most 8192 bytes: size 20000 reads 8192, 8192, then 3616. A size of 0
    // skips the loop and gives an empty array.
    while (remaining > 0) {
        val part = ByteArray(minOf(remaining, 8192))
        readFully(part)
        output.write(part)
        remaining -= part.size
    }
    val buffer = output.toByteArray()
    val data = SharedEncryption.decrypt(
        data = buffer,
        encryptionMode = EncryptionMode.IF_SUPPORTED
    )
    return ProtoBuf.decodeFromByteArray(data)
}
