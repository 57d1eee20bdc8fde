/*
 * Reports and sets audio volume as a percentage. The streams it uses depend on the audio mode and
 * on whether Bluetooth SCO is on. updateVolume reads all four tracked streams, stores each changed
 * reading in currentVolumes, and publishes a changed relevant stream through currentVolume. It is
 * triggered both by the main-looper ContentObserver and by a coroutine on the default dispatcher
 * that polls every second. setVolume writes one percentage to every relevant stream, and close
 * stops both triggers.
 */
package com.dorritix.devicecontrol.monitors

import android.content.ContentResolver
import android.content.Context
import android.database.ContentObserver
import android.media.AudioManager
import android.net.Uri
import android.os.Handler
import android.os.Looper
import android.provider.Settings
import com.diamondedge.logging.logging
import com.dorritix.common.CloseableResource
import com.dorritix.common.Percentage
import com.dorritix.common.toAbsolute
import com.dorritix.coroutines.AppDispatchers
import com.dorritix.devicecontrol.util.RangeUtils
import kotlin.math.roundToInt
import kotlin.time.Duration.Companion.seconds
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.cancel
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.launch

/**
 * Tracks audio stream volume and lets the caller adjust it as a [Percentage].
 *
 * Kept for the legacy API; new code should use
 * [com.dorritix.devicecontrol.controllers.VolumeController]. The active streams are chosen from the
 * current audio mode and Bluetooth SCO state.
 *
 * Updates come from a [ContentObserver] on the system settings, with an additional 1-second
 * polling loop.
 */
@Deprecated(
    message = "Old Almer Utils implementation",
    replaceWith = ReplaceWith("com.dorritix.devicecontrol.controllers.VolumeController"),
)
class AudioCommander(
    context : Context,
    dispatchers : AppDispatchers
) : CloseableResource {

    private val audioManager = context.getSystemService(Context.AUDIO_SERVICE) as AudioManager
    private val contentResolver = context.contentResolver
    private val scope = CoroutineScope(dispatchers.default)

    /**
     * Stays at MAX_VOLUME until a relevant stream is read at a value different from its last
     * stored reading.
     */
    private val _currentVolume = MutableStateFlow(MAX_VOLUME)
    public val currentVolume: StateFlow<Percentage> = _currentVolume.asStateFlow()

    /**
     * Per-stream last readings, in ALL_STREAMS order, seeded at MAX_VOLUME. A stream that is
     * already at maximum on startup is therefore never reported as changed until it moves.
     */
    private val currentVolumes = ALL_STREAMS.associateWith { MAX_VOLUME }.toMutableMap()
    private var logCounter         = 0

    /**
     * The handler is bound to the main looper, so updates triggered by the observer run on the
     * main thread. Polled updates run on the scope's dispatcher.
     */
    private val observer = object : ContentObserver(Handler(Looper.getMainLooper())) {
        override fun onChange(selfChange: Boolean, uri: Uri?) {

            log.debug { "On change for audio $uri" }

            updateVolume()

            super.onChange(selfChange, uri)
        }
    }

    init {
        // The true flag also delivers changes under descendant URIs, so any change to System
        // settings triggers a read of all four tracked streams.
        contentResolver.registerContentObserver(Settings.System.CONTENT_URI, true, observer)

        // Poll the system volume once per second in addition to the observer callbacks
        scope.launch {
            while (true) {
                updateVolume()
                delay(1.seconds)
            }
        }
    }

    public fun setVolume(
        value                  : Percentage,
        mainStreamFlags        : Int = AudioManager.FLAG_SHOW_UI,
        secondaryStreamFlags   : Int = 0
    ) {
        // Only the first stream in the list gets mainStreamFlags. For example, in MODE_NORMAL
        // without SCO, STREAM_VOICE_CALL gets FLAG_SHOW_UI by default and STREAM_MUSIC gets 0. An
        // empty list writes nothing.
        getCurrentRelevantStreams()
            .forEachIndexed { index, relevantStream ->
                val min = audioManager.getMinVolume(relevantStream)
                val max = audioManager.getStreamMaxVolume(relevantStream)

                val newVolume = value.toAbsolute(min, max)
                // The absolute value is rounded to the nearest integer before it is passed to
                // setStreamVolume.
                val targetValueInt = newVolume.roundToInt()

                log.debug { "Target value: $targetValueInt Relevant stream: $relevantStream" }

                val flags = if (index == 0) mainStreamFlags else  secondaryStreamFlags
                audioManager.setStreamVolume(relevantStream, targetValueInt, flags)
            }
    }

    /**
     * Any Throwable from getStreamMinVolume is caught, and the minimum then counts as 0.
     */
    private fun AudioManager.getMinVolume(stream: Int): Int {
        return kotlin.runCatching {
            getStreamMinVolume(stream)
        }.getOrElse { 0 }
    }

    private fun getCurrentRelevantStreams() : List<Int> {
        // Any mode outside these five has no relevant stream, so setVolume and the polling
        // coroutine leave the volume as it is.
        val streams = when (audioManager.mode) {
            AudioManager.MODE_NORMAL,
            AudioManager.MODE_IN_CALL,
            AudioManager.MODE_IN_COMMUNICATION,
            AudioManager.MODE_CALL_SCREENING -> {
                // When SCO is on, only the SCO stream is relevant, and the voice-call and music
                // streams are not adjusted.
                if (audioManager.isBluetoothScoOn) {
                    listOf(STREAM_BLUETOOTH_SCO)
                } else {
                    listOf(
                        AudioManager.STREAM_VOICE_CALL,
                        AudioManager.STREAM_MUSIC
                    )
                }
            }
            AudioManager.MODE_RINGTONE -> {
                listOf(AudioManager.STREAM_RING)
            }
            else -> {
                emptyList<Int>()
            }
        }

        // Throws IllegalArgumentException if a mode yields a stream that is not tracked, which
        // keeps every returned stream present in currentVolumes.
        require(ALL_STREAMS.containsAll(streams))

        return streams
    }

    private fun updateVolume() {
        var relevantStreamVolume : Percentage? = null
        var relevantStream : Int? = null

        getCurrentRelevantStreams().also { streams ->
            currentVolumes.forEach { (stream, lastValue) ->
                val newVolume = getStreamVolumePercentage(stream)

                if (newVolume != lastValue) {
                    currentVolumes[stream] = newVolume

                    // If several relevant streams changed in one pass, the last one in map order
                    // wins. With SCO off, STREAM_MUSIC therefore overrides STREAM_VOICE_CALL.
                    if (streams.contains(stream)) {
                        relevantStreamVolume = newVolume
                        relevantStream = stream
                    }
                }
            }

        }

        // Nothing is published when no relevant stream changed, so currentVolume keeps its
        // previous value.
        relevantStreamVolume?.also {
            _currentVolume.value = it
        }

        // The counter grows on every call from either trigger, so the verbose line appears once
        // per 10 calls, or about every 10 seconds from polling alone.
        logCounter++
        if (logCounter >= LOG_THRESHOLD) {
            log.verbose { "Current relevant stream is $relevantStream with $relevantStreamVolume" }

            logCounter = 0
        }
    }

    private fun getStreamVolumePercentage(audioStream: Int) : Percentage {
        val min = audioManager.getMinVolume(audioStream)
        val max = audioManager.getStreamMaxVolume(audioStream)
        val rawCurrent = audioManager.getStreamVolume(audioStream)
        // Coerce to the reported [min, max] range and warn when the stream reports a value outside it.
        val current = rawCurrent.coerceIn(min, max)

        if (rawCurrent != current) {
            log.warn { "Stream $audioStream reported volume $rawCurrent outside [$min,$max]; coerced to $current" }
        }

        return RangeUtils.getPercentage(
            current,
            min,
            max
        )
    }

    override fun close() {
        log.debug { "Closed" }

        // The observer is unregistered first and then the scope is cancelled, which ends the
        // polling loop at its next delay.
        contentResolver.unregisterContentObserver(observer)
        scope.cancel()
    }

    companion object {
        private val log = logging()

        private const val STREAM_BLUETOOTH_SCO = 6
        private val ALL_STREAMS = listOf(
            STREAM_BLUETOOTH_SCO,
            AudioManager.STREAM_RING,
            AudioManager.STREAM_VOICE_CALL,
            AudioManager.STREAM_MUSIC
        )

        val MAX_VOLUME = Percentage.MAX
        private const val LOG_THRESHOLD = 10
    }
}
