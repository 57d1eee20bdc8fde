/*
 * Opens a TCP connection to a screen-sharing server and reads from it in a coroutine that starts
 * as soon as the session is built: first the remote resolution, then a loop of media packets.
 * Keyboard packets update a boolean state flow, and video packets create, feed or clear the
 * current video stream, whose frames reach subscribers through a buffered shared flow. Outgoing
 * control events are protobuf-encoded, encrypted and written with a length prefix. The companion
 * invoke retries the connection before building the session, and close cancels the reader and
 * releases the socket and selector manager.
 */
package com.dorritix.shared.screenshare

import com.diamondedge.logging.logging
import com.dorritix.coroutines.AppDispatchers
import com.dorritix.coroutines.retrySuspend
import com.dorritix.shared.data.encryption.EncryptionMode
import com.dorritix.shared.data.encryption.SharedEncryption
import com.dorritix.shared.domain.model.errors.Either
import com.dorritix.shared.screenshare.model.ControlEvent
import com.dorritix.shared.screenshare.model.KeyboardPacket
import com.dorritix.shared.screenshare.model.MediaPacket
import com.dorritix.shared.screenshare.model.MediaPacketError
import com.dorritix.shared.screenshare.model.Resolution
import com.dorritix.shared.screenshare.model.VideoPacket
import com.dorritix.shared.utils.CFlow
import com.dorritix.shared.utils.CStateFlow
import com.dorritix.shared.utils.ThreadSafeByteWriteChannel
import com.dorritix.shared.utils.openThreadSafeWriteChannel

import io.ktor.network.selector.SelectorManager
import io.ktor.network.sockets.InetSocketAddress
import io.ktor.network.sockets.Socket
import io.ktor.network.sockets.aSocket
import io.ktor.network.sockets.openReadChannel
import io.ktor.utils.io.ByteReadChannel
import io.ktor.utils.io.counted
import io.ktor.utils.io.readInt
import io.ktor.utils.io.writeFully
import io.ktor.utils.io.writeInt

import java.io.Closeable

import kotlin.coroutines.coroutineContext
import kotlin.time.Duration.Companion.milliseconds
import kotlin.time.Duration.Companion.seconds

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.InternalCoroutinesApi
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.async
import kotlinx.coroutines.cancel
import kotlinx.coroutines.ensureActive
import kotlinx.coroutines.isActive
import kotlinx.coroutines.job
import kotlinx.coroutines.launch
import kotlinx.coroutines.plus
import kotlinx.coroutines.withContext
import kotlinx.coroutines.withTimeoutOrNull
import kotlinx.coroutines.channels.BufferOverflow
import kotlinx.coroutines.channels.Channel
import kotlinx.coroutines.flow.receiveAsFlow
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.SharingStarted
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.shareIn
import kotlinx.serialization.encodeToByteArray
import kotlinx.serialization.protobuf.ProtoBuf

class ScrcpySession private constructor(
    parentScope: CoroutineScope,
    private val dispatchers: AppDispatchers,
    private val socket: Socket,
    private val selectorManager: SelectorManager,
) : Closeable, ScrcpySessionCommands {

    private val dispatcher = dispatchers.IO

    /**
     * Because the scope keeps the parent's job, cancelling the parent scope also cancels readJob
     * and any stream sharing started on this scope.
     */
    private val scope = parentScope + dispatcher

    private val sendChannel: ThreadSafeByteWriteChannel =
        socket.openThreadSafeWriteChannel(autoFlush = true, ioDispatcher = dispatchers.IO)

    private val receiveChannel = socket.openReadChannel()

    // Set before readJob starts, since its packets update them.
    private val _keyboardState = MutableStateFlow(false)
    val keyboardState: CStateFlow<Boolean> = CStateFlow(_keyboardState.asStateFlow())

    private val _videoStream = MutableStateFlow<VideoStreamImpl?>(null)
    val videoStream: CStateFlow<VideoStream?> = CStateFlow(_videoStream.asStateFlow())

    /**
     * This is a property initializer, so reading begins during construction. The state flows it
     * updates are declared above it, and the lateinit resolution below has no initializer to run.
     */
    private val readJob = scope.launch {
        receiveChannel.awaitContent()

        // Reset on every successful packet, so only consecutive IO errors count. For example, 9
        // errors, one success and 9 more errors leave it at 9 and the session stays open.
        var failureCounter = 0

        log.info { "Remote resolution: reading $socket" }
        // If the resolution cannot be read, the session closes itself and no packets are read.
        sharedScreenResolution = readRemoteResolution(receiveChannel) ?: run {
            log.error { "Failed to read remote resolution, closing..." }
            close()
            return@launch
        }
        log.info { "Remote resolution: read $socket: $sharedScreenResolution" }

        while (isActive) {
            when (val result = readMediaPacket(receiveChannel)) {
                is Either.Success -> {
                    failureCounter = 0

                    when (val packet = result.value) {
                        is KeyboardPacket -> handleKeyboardPacket(packet)
                        is VideoPacket -> handleVideoPacket(packet)
                    }
                }

                is Either.Failure -> {
                    when (result.value) {
                        // close() cancels this same job, so the loop ends at the next isActive
                        // check or suspension point.
                        MediaPacketError.ClosedChannel -> {
                            close()
                        }

                        MediaPacketError.IOError -> {
                            failureCounter += 1
                            log.w { "Failure counter $failureCounter, threshold $PACKET_READ_FAILURES_THRESHOLD" }
                            if(failureCounter >= PACKET_READ_FAILURES_THRESHOLD) {
                                close()
                            }
                        }

                        // Packets of unknown type are skipped and do not count toward the failure
                        // threshold.
                        MediaPacketError.UnknownType -> {
                            /*no-op*/
                        }
                    }
                }
            }
        }
    }

    /**
     * Only handleVideoPacket reads this, and that runs only inside the packet loop, which starts
     * after the value is assigned.
     */
    private lateinit var sharedScreenResolution: Resolution

    /**
     * Suspends until the socket's job completes. A cancelled socket job is logged with its cause,
     * and then the reader is stopped.
     */
    @OptIn(InternalCoroutinesApi::class)
    suspend fun awaitClosed() {
        val socketJob = socket.socketContext
        socketJob.join()
        if (socketJob.isCancelled) {
            log.e(socketJob.getCancellationException()) { "Socket was manually closed" }
        }
        readJob.cancel()
        log.d { "Connection closed" }
    }

    /**
     * A closed write channel makes this return silently. Other exceptions are logged and swallowed
     * unless the caller's coroutine was cancelled, in which case ensureActive rethrows.
     */
    override suspend fun send(controlEvent: ControlEvent) {
        try {
            if (sendChannel.isClosedForWrite) {
                return
            }
            val serialized = ProtoBuf.encodeToByteArray(controlEvent)
            val encrypted = SharedEncryption.encrypt(serialized, EncryptionMode.IF_SUPPORTED)

            sendChannel.write {
                // The frame is a 4-byte big-endian length followed by the payload, so a 37-byte
                // encrypted message takes 41 bytes on the wire.
                it.writeInt(encrypted.size)
                it.writeFully(encrypted)
            }
        } catch (e: Exception) {
            coroutineContext.ensureActive()
            log.e(e) { "Error sending data" }
        }
    }

    private fun handleKeyboardPacket(keyboardPacket: KeyboardPacket) {
        _keyboardState.value = keyboardPacket.isOn
    }

    private fun handleVideoPacket(videoPacket: VideoPacket) {
        when (videoPacket.flag) {
            // Each config packet replaces the current stream with a new one that carries the
            // resolution read at connect time. If the settings fail to parse, the error is logged
            // and the previous stream stays in place.
            VideoPacket.Flag.CONFIG -> {
                try {
                    val streamSettings = VideoPacket.getStreamSettings(videoPacket.payload.intoByteArray())
                    log.d { "Config package received: $streamSettings" }
                    _videoStream.value = VideoStreamImpl(
                        resolution = sharedScreenResolution,
                        streamSettings = streamSettings,
                        scope = scope,
                    ).also {
                        log.d { "New video stream $it" }
                    }
                } catch (e: IllegalArgumentException) {
                    log.e { "Failed to read config: ${e.message}" }
                }
            }

            // trySend never suspends the reader, because the frame channel drops its oldest entry
            // when full. Frames that arrive before a config packet or after an end packet are
            // dropped with a warning.
            VideoPacket.Flag.FRAME, VideoPacket.Flag.KEY_FRAME -> {
                val videoStream = _videoStream.value
                if (videoStream == null) {
                    log.w { "No stream is active" }
                } else {
                    videoStream.frameChannel.trySend(videoPacket)
                }
            }

            VideoPacket.Flag.END -> {
                log.d { "VideoStream has been closed" }
                // No frames are delivered after this until the next config packet creates a new
                // stream.
                _videoStream.value = null
            }
        }
    }


    /**
     * The server sends width first and then height, as two 4-byte ints. Any read failure returns
     * null unless the coroutine was cancelled, in which case ensureActive rethrows.
     */
    private suspend fun readRemoteResolution(channel: ByteReadChannel): Resolution? {
        return withContext(dispatchers.IO) {
            val counter = channel.counted()

            if (counter.totalBytesRead != 0L) {
                log.w { "Resolution: Somebody read from this channel" }
            }

            try {
                val width = channel.readInt()
                val height = channel.readInt()
                // The constructor takes height before width, which is the reverse of the read
                // order.
                Resolution(height, width)
            } catch (e: Exception) {
                ensureActive()
                null
            }
        }
    }

    private suspend fun readMediaPacket(channel: ByteReadChannel): Either<MediaPacketError, MediaPacket> {
        return MediaPacket.read(channel)
    }

    /**
     * The reader is cancelled before the socket is torn down, so the packet loop does not see the
     * socket closing as a stream of read errors.
     */
    override fun close() {
        log.d { "Closing scrcpy socket" }
        readJob.cancel()
        socket.cancel()
        socket.dispose()
        selectorManager.close()
    }

    /**
     * Thrown by invoke when a connect attempt gets no response within the timeout.
     */
    sealed class Error(override val message: String) : Throwable() {
        class CorruptedConnection(override val message: String) : Error(message)
    }

    companion object {

        private val log = logging()

        const val KEYCODE_DEL = 67

        private const val PACKET_READ_FAILURES_THRESHOLD = 10

        private val SOCKET_RESPONSE_TIMEOUT = 3.seconds

        /**
         * Connects to port 7007 on the given address, passing 100 attempts with 100 to 150 ms
         * delays to retrySuspend. Each attempt waits at most SOCKET_RESPONSE_TIMEOUT for the
         * connect to finish.
         */
        suspend operator fun invoke(
            serverAdr: String,
            dispatchers: AppDispatchers,
            parentScope: CoroutineScope,
        ): ScrcpySession {
            log.d { "Connecting to $serverAdr" }

            // One selector manager is created per call and handed to the session, whose close()
            // shuts it down.
            val selectorManager = SelectorManager(dispatchers.IO)
            // Building the address is done on the IO dispatcher because it can involve a host
            // lookup.
            val socketAddress = withContext(dispatchers.IO) {
                InetSocketAddress(serverAdr, 7007)
            }
            // Connect attempts run under this supervisor so a failed attempt does not fail its
            // siblings, while cancelling the parent's job still cancels them.
            val socketConnectionJob = SupervisorJob(parentScope.coroutineContext.job)

            return withContext(dispatchers.IO) {
                retrySuspend(
                    times = 100,
                    minDelay = 100.milliseconds,
                    maxDelay = 150.milliseconds,
                ) {
                    log.d { "Attempting to create a socket with $serverAdr" }
                    val connectionJob = this@withContext.async(socketConnectionJob) {
                        aSocket(selectorManager).tcp().connect(socketAddress)
                    }
                    // A null result here means the connect did not finish within 3 seconds, and it
                    // is turned into a CorruptedConnection error.
                    val socket = withTimeoutOrNull(SOCKET_RESPONSE_TIMEOUT) {
                        connectionJob.await()
                    } ?: run {
                        val error = Error.CorruptedConnection("No response in ${SOCKET_RESPONSE_TIMEOUT.inWholeSeconds}s")
                        this@withContext.cancel("Connection is temporarily corrupted, retry later", error)
                        throw error
                    }
                    log.d { "Successfully connected to $serverAdr with $socket" }
                    ScrcpySession(
                        parentScope = parentScope,
                        dispatchers = dispatchers,
                        socket = socket,
                        selectorManager = selectorManager
                    )
                }
            }
        }
    }

    /**
     * This is the read-only view handed to consumers, while the frame channel stays internal to
     * this module.
     */
    interface VideoStream {
        val resolution: Resolution

        val streamSettings: VideoPacket.StreamSettings

        val frameFlow: CFlow<VideoPacket>
    }

    class VideoStreamImpl(
        override val resolution: Resolution,
        override val streamSettings: VideoPacket.StreamSettings,
        scope: CoroutineScope,
    ) : VideoStream {
        /**
         * With 500 slots and DROP_OLDEST, a slow consumer loses the oldest frames. When the
         * channel is full, the 501st unread frame pushes out the first.
         */
        internal val frameChannel = Channel<VideoPacket>(
            capacity = 500,
            onBufferOverflow = BufferOverflow.DROP_OLDEST
        )
        /**
         * The channel is collected only while at least one subscriber exists, and each frame is
         * taken from the channel once. The last 20 frames are replayed to each new subscriber.
         */
        override val frameFlow: CFlow<VideoPacket> = CFlow(
            frameChannel.receiveAsFlow()
                .shareIn(
                    scope = scope,
                    started = SharingStarted.WhileSubscribed(),
                    replay = 20
                )
        )
    }
}
