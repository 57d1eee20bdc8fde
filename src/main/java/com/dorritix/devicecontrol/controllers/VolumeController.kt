@file:Suppress("INVISIBLE_MEMBER", "INVISIBLE_REFERENCE")

package com.dorritix.devicecontrol.controllers

import android.content.Context
import android.media.AudioDeviceInfo
import android.media.AudioManager
import com.diamondedge.logging.KmLogging
import com.diamondedge.logging.logging
import com.dorritix.common.DeviceType
import com.dorritix.common.Environment
import com.dorritix.devicecontrol.util.MathUtils
import kotlin.math.roundToInt

/**
 * Helper class used to control the physical volume of the device.
 */
class VolumeController(appContext: Context) {

    /**
     * Represents the current audio volume as a level within [deviceVolumeLevelRange].
     */
    var deviceVolumeLevel: Int
        get() = MathUtils.lerp(minLevel, maxLevel, deviceVolume).toInt()
        set(volume) {
            // Level to ratio. With minLevel 0 and maxLevel 15, level 6 gives 0.4. The setter then
            // spreads this ratio over every stream, each scaled to its own range.
            val ratio = MathUtils.norm(minLevel, maxLevel, volume)
            deviceVolume = ratio
        }

    private val minLevel: Int
    private val maxLevel: Int
    private val mainStream: Int

    val deviceVolumeLevelRange: IntRange

    private val audioManager: AudioManager

    /**
     * minLevel and maxLevel are read once here, so deviceVolumeLevelRange does not follow later
     * changes to the stream range.
     */
    init {
        audioManager = appContext.getSystemService(Context.AUDIO_SERVICE) as AudioManager
        mainStream = Environment.deviceType.mainMediaStream

        minLevel = audioManager.getStreamMinVolume(mainStream)
        maxLevel = audioManager.getStreamMaxVolume(mainStream)
        deviceVolumeLevelRange = minLevel..maxLevel
    }

    /**
     * Represents the current audio volume value as a ratio within the range of minimum to maximum device supported audio volume levels, where:
     *  `0.0` equals muted audio,
     *  `1.0` equals the maximum audio volume the device can achieve
     */
    var deviceVolume: Float
        set(volumeRatio) = setStreamVolume(audioManager, volumeRatio, mainStream).also {
            // Secondary streams are also changed, depending on the device type.
            when (Environment.deviceType) {
                // Arc3 changes only its main stream, STREAM_MUSIC.
                DeviceType.Arc3 -> { }
                DeviceType.VuzixM400 -> {
                    setStreamVolume(audioManager, volumeRatio, AudioManager.STREAM_VOICE_CALL)
                    setStreamVolume(audioManager, volumeRatio, AudioManager.STREAM_MUSIC)
                }
                DeviceType.Navigator500,
                DeviceType.Navigator520,
                DeviceType.NavigatorZ1 ,
                DeviceType.Rokid, // TODO: confirm this is necessary for rokid
                DeviceType.Arc2,  // TODO: confirm this is necessary for arc2
                DeviceType.Other -> {
                    // Every secondary stream gets the same ratio rescaled to its own range, so
                    // streams with different max levels land on proportional levels, not equal
                    // ones.
                    setStreamVolume(audioManager, volumeRatio, AudioManager.STREAM_VOICE_CALL)
                    setStreamVolume(audioManager, volumeRatio, AudioManager.STREAM_MUSIC)
                    setStreamVolume(audioManager, volumeRatio, AudioManager.STREAM_ALARM)
                    setStreamVolume(audioManager, volumeRatio, AudioManager.STREAM_DTMF)
                    setStreamVolume(audioManager, volumeRatio, AudioManager.STREAM_NOTIFICATION)
                    // The hidden SCO stream can be rejected with IllegalArgumentException. The
                    // failure is logged so the remaining streams are still set.
                    try {
                        setStreamVolume(audioManager, volumeRatio, STREAM_BLUETOOTH_SCO)
                    } catch (ex: IllegalArgumentException) {
                        if (KmLogging.isLoggingWarning)
                            log.warnApi(log.tagName, "Failed to set STREAM_BLUETOOTH_SCO volume: stream not available", ex)
                    }

                    // The ring volume is left alone while wired headphones are connected. It is
                    // applied again on the next change made without them.
                    if (!isWiredHeadset(audioManager)) {
                        setStreamVolume(audioManager, volumeRatio, AudioManager.STREAM_RING)
                    }
                }
            }
        }
        get() = getRatioForStream(audioManager, mainStream)

    companion object {
        /**
         * Convenient extension for finding the corresponding main media stream type of a given device.
         * It's assuming that the media stream  value is constant per device and represents the most common type of streaming used.
         *
         * @return the value of the corresponding system stream
         */
        val DeviceType.mainMediaStream: Int
            get() = when (this) {
                DeviceType.Arc3 -> AudioManager.STREAM_MUSIC
                DeviceType.Navigator500,
                DeviceType.Navigator520,
                DeviceType.NavigatorZ1,
                DeviceType.VuzixM400,
                DeviceType.Rokid,
                DeviceType.Arc2,
                DeviceType.Other -> AudioManager.STREAM_SYSTEM
            }

        // This is not a public AudioManager constant, and some devices reject it. See the try
        // block in the setter.
        private const val STREAM_BLUETOOTH_SCO = 6  // hidden AudioManager stream

        private val log = logging()
    }

    private fun setStreamVolume(manager: AudioManager, volumeRatio: Float, stream: Int){
        // Warn about a volume ratio outside of 0..1
        if (volumeRatio !in 0f..1f)
            if (KmLogging.isLoggingWarning)
                log.warnApi(log.tagName, "Volume ratio $volumeRatio for stream $stream is out of expected range, coerced to the closest value", null)

        // Scale the volume ratio to the device supported audio volume level range
        val streamMaxLevel = manager.getStreamMaxVolume(stream)
        val streamMinLevel = manager.getStreamMinVolume(stream)
        // With min 1, max 7 and ratio 0.5, the result is 4.0. roundToInt then rounds halves up, so
        // 3.5 becomes 4.
        val calculatedVolume = MathUtils.lerp(streamMinLevel, streamMaxLevel, volumeRatio)

        // Modify the audio stream volume level
        manager.setStreamVolume(stream, calculatedVolume.roundToInt(), 0)
    }

    private fun getRatioForStream(manager: AudioManager, stream: Int, value: Int = manager.getStreamVolume(stream)): Float {
        val streamMaxLevel = manager.getStreamMaxVolume(stream)
        val streamMinLevel = manager.getStreamMinVolume(stream)
        // The ratio is clamped to 0..1 in case the stream reports a level outside its min..max.
        val ratio = MathUtils.norm(streamMinLevel, streamMaxLevel, value).coerceIn(0f, 1f)
        return ratio
    }

    /**
     * Convenient utility function for checking if a wired headset or headphones are connected.
     * If one is connected, AudioManager.STREAM_RING is left unchanged.
     *
     * @param audioManager the manager instance used for obtaining devices' information
     *
     * @return `true` if a wired headset or headphones are among the output devices, or `false` otherwise
     */
    private fun isWiredHeadset(audioManager: AudioManager): Boolean {
        val devices = audioManager.getDevices(AudioManager.GET_DEVICES_OUTPUTS)
        // Bluetooth and USB headsets do not match here, so the ring volume is still changed when
        // only those are connected.
        return devices.any { it.type == AudioDeviceInfo.TYPE_WIRED_HEADSET || it.type == AudioDeviceInfo.TYPE_WIRED_HEADPHONES }
    }
}
