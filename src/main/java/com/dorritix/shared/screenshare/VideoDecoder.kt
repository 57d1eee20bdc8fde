/*
 * Decodes an H.264 stream from a ScrcpySession.VideoStream onto a Surface using one MediaCodec.
 * Construction configures the codec with the stream's resolution and its sps and pps, starts it,
 * and launches a loop job with two child coroutines: one collects frameFlow into input buffers,
 * and the other drains output buffers to the surface. reconfigure, guarded by a mutex, cancels
 * that loop, resets the codec and runs the same configure-and-start path again. close cancels the
 * scope, and a completion handler registered in init then stops and releases the codec.
 */
@file:Suppress("INVISIBLE_MEMBER", "INVISIBLE_REFERENCE")

package com.dorritix.shared.screenshare

import android.media.MediaCodec
import android.media.MediaFormat
import android.view.Surface
import com.diamondedge.logging.KmLogging
import com.diamondedge.logging.logging
import com.dorritix.coroutines.AppDispatchers
import com.dorritix.shared.screenshare.model.VideoPacket
import java.io.Closeable
import java.nio.ByteBuffer
import kotlin.time.Duration
import kotlin.time.Duration.Companion.milliseconds
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Job
import kotlinx.coroutines.cancel
import kotlinx.coroutines.cancelAndJoin
import kotlinx.coroutines.ensureActive
import kotlinx.coroutines.isActive
import kotlinx.coroutines.joinAll
import kotlinx.coroutines.job
import kotlinx.coroutines.launch
import kotlinx.coroutines.plus
import kotlinx.coroutines.withContext
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock

class VideoDecoder(
    surface: Surface,
    videoStream: ScrcpySession.VideoStream,
    private val appDispatchers: AppDispatchers,
    parentScope: CoroutineScope,
) : Closeable {
    /**
     * plus keeps parentScope's Job, so the completion handler registered in init and the cancel in
     * close both act on that job. Coroutines launched here start on the main dispatcher.
     */
    private val scope = parentScope + appDispatchers.main
    /**
     * Created on first access, which happens inside configureAndStart during init, and then reused
     * across every reconfigure.
     */
    internal val mCodec: MediaCodec by lazy {
        MediaCodec.createDecoderByType(VIDEO_FORMAT)
    }
    /**
     * Reassigned by reconfigure and read by stop, which may run on different threads.
     */
    @Volatile
    private var consumeJob: Job
    /**
     * Serializes reconfigure calls so that one call's stop, reset and configure steps cannot
     * interleave with another's.
     */
    private val reconfigureMutex = Mutex()

    /**
     * sps goes in as csd-0 and pps as csd-1, so the decoder has its parameter sets before the
     * first packet. The codec must be configured and started before startWorking, because the loop
     * dequeues buffers at once. Returns the loop job, which becomes consumeJob.
     */
    private fun configureAndStart(surface: Surface, videoStream: ScrcpySession.VideoStream): Job {
        if (KmLogging.isLoggingDebug) log.debugApi(log.tagName, "Codec: configuring")

        val resolution = videoStream.resolution
        val settings = videoStream.streamSettings
        MediaFormat.createVideoFormat(VIDEO_FORMAT, resolution.width, resolution.height).apply {
            setByteBuffer("csd-0", ByteBuffer.wrap(settings.sps))
            setByteBuffer("csd-1", ByteBuffer.wrap(settings.pps))
            mCodec.configure(this, surface, null, 0)
        }

        if (KmLogging.isLoggingDebug) log.debugApi(log.tagName, "Codec: configured")

        if (KmLogging.isLoggingDebug) log.debugApi(log.tagName, "Codec: started")
        mCodec.start()
        if (KmLogging.isLoggingDebug) log.debugApi(log.tagName, "Codec: starting")
        return startWorking(videoStream, surface)
    }

    init {
        // Runs once the scope's job completes, e.g. after close. stopSafely tolerates a codec
        // already stopped by the loop's own completion handler, and release follows stop.
        scope.coroutineContext.job.invokeOnCompletion {
            if (KmLogging.isLoggingDebug) log.debugApi(log.tagName, "close: finished")
            mCodec.stopSafely()
            mCodec.release()
            if (KmLogging.isLoggingDebug) log.debugApi(log.tagName, "codec: released")
        }
        // Assigned here rather than at the declaration because the codec must first be configured,
        // which needs the constructor arguments.
        consumeJob = configureAndStart(surface, videoStream)
    }

    /**
     * stop waits for the old loop to finish, and its handler stops the codec. reset then returns
     * the codec to an unconfigured state, which configure requires.
     */
    suspend fun reconfigure(surface: Surface, videoStream: ScrcpySession.VideoStream) = reconfigureMutex.withLock {
        stop()
        mCodec.reset()
        consumeJob = configureAndStart(surface, videoStream)
    }

    /**
     * stop throws IllegalStateException when the codec is not executing, for example when both
     * completion handlers call it. That case is logged as a warning and ignored.
     */
    private fun MediaCodec.stopSafely() {
        try {
            stop()
        } catch (error: IllegalStateException) {
            if (KmLogging.isLoggingWarning) log.warnApi(log.tagName, "Codec was already stopped", error)
        }
    }

    private fun startWorking(videoStream: ScrcpySession.VideoStream, surface: Surface): Job {
        if (KmLogging.isLoggingInfo) log.infoApi(log.tagName, "Start codec job")
        val loop = scope.launch {
            // Finishes when frameFlow completes. Packets are fed one at a time, in flow order.
            val inputJob = launch {
                videoStream.frameFlow.collect { videoPacket ->
                    consumeVideoPacket(videoPacket, surface)
                }
                if (KmLogging.isLoggingDebug) log.debugApi(log.tagName, "inputJob: finish")
            }.apply {
                invokeOnCompletion {
                    if (KmLogging.isLoggingDebug) log.debugApi(log.tagName, "inputJob: ended")
                }
            }

            val outputJob = launch {
                // Leaves the loop when the job is cancelled, the surface becomes invalid, or an
                // end-of-stream buffer arrives.
                while (isActive && surface.isValid) {
                    try {
                        val info = MediaCodec.BufferInfo()
                        val index = mCodec.dequeueOutputBufferSafely(info)
                        if (index >= 0) {
                            // Frames render only while the surface is valid; otherwise the buffer
                            // is just returned to the codec.
                            mCodec.releaseOutputBuffer(index, surface.isValid)
                            if (info.flags and MediaCodec.BUFFER_FLAG_END_OF_STREAM == MediaCodec.BUFFER_FLAG_END_OF_STREAM) {
                                break
                            }
                        }
                    } catch (e: Exception) {
                        // Rethrows CancellationException if the job was cancelled, so cancellation
                        // is not treated as a render error.
                        ensureActive()

                        // Errors are swallowed only when the surface has gone invalid, and the
                        // while condition then ends the loop. Otherwise the exception fails
                        // outputJob, which cancels the whole loop, inputJob included.
                        if (!surface.isValid) {
                            if (KmLogging.isLoggingError) log.errorApi(log.tagName, "Unable to render", e)
                        } else {
                            throw e
                        }
                    }
                }
                if (KmLogging.isLoggingDebug) log.debugApi(log.tagName, "outputJob: finish")
            }.apply {
                invokeOnCompletion {
                    if (KmLogging.isLoggingDebug) log.debugApi(log.tagName, "outputJob: ended")
                }
            }
            if (KmLogging.isLoggingDebug) log.debugApi(log.tagName, "codecLoop: wait input and output jobs")
            // The loop completes only after both children end, so its completion handler stops the
            // codec once, after input and output are done.
            joinAll(inputJob, outputJob)
        }.apply {
            invokeOnCompletion {
                if (KmLogging.isLoggingDebug) log.debugApi(log.tagName, "codecLoop: ended")
                mCodec.stopSafely()
                if (KmLogging.isLoggingDebug) log.debugApi(log.tagName, "codecStopped: ended")
            }
        }
        return loop
    }

    internal suspend fun consumeVideoPacket(videoPacket: VideoPacket, surface: Surface) {
        // A negative index, whether from a timeout or the -2 error value, drops this packet.
        val index = mCodec.dequeueInputBufferSafely()

        if (!surface.isValid || index < 0) {
            return
        }
        val inputBuffer = mCodec.getInputBuffer(index) ?: return
        // The payload copy runs on the default dispatcher, off the main thread.
        val packetPayload = withContext(appDispatchers.default) {
            val payloadBytes = videoPacket.payload.intoByteArray()
            inputBuffer.put(payloadBytes, 0, payloadBytes.size)
            payloadBytes
        }
        if (surface.isValid) {
            // Presentation time is always 0, and the flags come from the packet's flag type.
            mCodec.queueInputBuffer(index, 0, packetPayload.size, 0, videoPacket.flag.type.toInt())
        }
    }

    suspend fun stop() {
        if (KmLogging.isLoggingDebug) log.debugApi(log.tagName, "Stopping...")
        consumeJob.cancelAndJoin()
        if (KmLogging.isLoggingDebug) log.debugApi(log.tagName, "Stopped")
    }

    override fun close() {
        if (KmLogging.isLoggingDebug) log.debugApi(log.tagName, "close: initiated")
        scope.cancel()
    }

    /**
     * Returns -2 on any exception, so the caller treats it like an unavailable buffer.
     */
    private suspend fun MediaCodec.dequeueInputBufferSafely(timeout: Duration = BUFFER_DEQUEUE_TIMEOUT): Int {
        return withContext(appDispatchers.IO) {
            try {
                dequeueInputBuffer(timeout.inWholeMilliseconds)
            } catch (e: Exception) {
                if (KmLogging.isLoggingError) log.errorApi(log.tagName, "Unable to dequeInputBuffer", e)
                -2
            }
        }
    }

    /**
     * Unlike the input variant, this rethrows after logging, leaving outputJob's catch to decide
     * whether to stop.
     */
    private suspend fun MediaCodec.dequeueOutputBufferSafely(info: MediaCodec.BufferInfo, timeout: Duration = BUFFER_DEQUEUE_TIMEOUT): Int {
        return withContext(appDispatchers.IO) {
            try {
                dequeueOutputBuffer(info, timeout.inWholeMilliseconds)
            } catch (e: Exception) {
                if (KmLogging.isLoggingError) log.errorApi(log.tagName, "Unable to dequeOutputBuffer", e)
                throw e
            }
        }
    }

    companion object {
        private const val VIDEO_FORMAT = "video/avc"
        /**
         * Passed to both dequeue calls through inWholeMilliseconds.
         */
        private val BUFFER_DEQUEUE_TIMEOUT = 100.milliseconds

        internal val log = logging()
    }
}
