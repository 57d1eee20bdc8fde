/*
 * Chooses and applies which microphone the device records from: built-in, wired/USB headset or
 * Bluetooth headset. getConnectedSources probes AudioManager and the Bluetooth headset profile.
 * resolveSelection combines that list with the choice kept in encrypted preferences.
 * setSelectedSource saves a choice and then reconfigures routing. The only shared state is the
 * keep-alive AudioTrack: selecting Bluetooth creates it, selecting either other source releases
 * it, and selecting Bluetooth again restarts SCO but reuses the existing track.
 */
package com.dorritix.devicecontrol.controllers

import android.bluetooth.BluetoothAdapter
import android.bluetooth.BluetoothManager
import android.bluetooth.BluetoothProfile
import android.content.Context
import android.content.SharedPreferences
import android.media.AudioAttributes
import android.media.AudioDeviceInfo
import android.media.AudioFormat
import android.media.AudioManager
import android.media.AudioTrack
import androidx.core.content.edit
import androidx.security.crypto.EncryptedSharedPreferences
import androidx.security.crypto.MasterKey
import com.diamondedge.logging.logging

object MicrophoneInputController {
    private val log = logging()

    /**
     * Holds the enum name of the chosen source; resolveSelection reads it back by matching it
     * against MicInputSource entry names.
     */
    const val SETTING_MIC_INPUT = "microphone_input"

    /**
     * Key/value strings passed as they stand to AudioManager.setParameters; only the wired choice
     * sends the false form, while built-in and Bluetooth send the true form.
     */
    private const val DISABLE_HEADPHONE_MIC = "disable_headphone_mic=true;"
    private const val ENABLE_HEADPHONE_MIC = "disable_headphone_mic=false;"
    private const val SCO_SAMPLE_RATE = 8_000
    private const val SCO_KEEP_ALIVE_FRAMES = 800  // 100ms at 8kHz

    /**
     * Looping silent track that keeps the Bluetooth SCO link active while Bluetooth is the selected input.
     */
    private var scoKeepAliveTrack: AudioTrack? = null

    /**
     * Built-in is added without any probe, so the list is never empty; order is built-in, wired,
     * Bluetooth, but resolveSelection chooses by priority rather than by position.
     */
    fun getConnectedSources(context: Context): List<MicInputSource> {
        val audioManager = getAudioManager(context)
        return buildList {
            add(MicInputSource.BUILT_IN)
            if (isWiredMicConnected(audioManager)) add(MicInputSource.WIRED)
            if (isBluetoothMicConnected(context, audioManager)) add(MicInputSource.BLUETOOTH)
        }
    }

    fun getSelectedSource(context: Context): MicInputSource =
        resolveSelection(context, getConnectedSources(context))

    fun resolveSelection(
        context: Context,
        available: List<MicInputSource>,
    ): MicInputSource {
        // A missing value, or a stored name that matches no current entry, yields null, which
        // falls through to the priority default.
        val stored = securePreferences(context)
            .getString(SETTING_MIC_INPUT, null)
            ?.let { name -> MicInputSource.entries.firstOrNull { it.name == name } }

        // Example: stored is BLUETOOTH but available is [BUILT_IN, WIRED], so stored is skipped
        // and minByOrNull picks WIRED with priority 0; an empty list falls back to BUILT_IN.
        return if (stored != null && available.contains(stored)) {
            stored
        } else {
            available.minByOrNull { priority(it) } ?: MicInputSource.BUILT_IN
        }
    }

    fun setSelectedSource(
        source: MicInputSource,
        context: Context,
    ) {
        val audioManager = getAudioManager(context)
        // Saved before routing, so later resolveSelection calls return this source whenever it is
        // still among the connected ones.
        securePreferences(context).edit {
            putString(SETTING_MIC_INPUT, source.name)
        }

        when (source) {
            MicInputSource.BUILT_IN -> {
                // Disabling the headphone mic keeps a plugged wired headset from taking the input;
                // leaving Bluetooth also tears down SCO and the keep-alive track.
                audioManager.setParameters(DISABLE_HEADPHONE_MIC)
                clearBluetoothRoute(audioManager)
            }

            MicInputSource.WIRED -> {
                audioManager.setParameters(ENABLE_HEADPHONE_MIC)
                clearBluetoothRoute(audioManager)
            }

            MicInputSource.BLUETOOTH -> {
                audioManager.setParameters(DISABLE_HEADPHONE_MIC)
                // Restarts SCO and then starts the keep-alive track, which does nothing if a track
                // already exists.
                routeToBluetooth(audioManager)
            }
        }
        log.info { "Microphone input source set to $source" }
        logAudioRouting(context, "after select $source")
    }

    /**
     * Dumps the current Android audio routing so device behaviour is easy to read in logcat:
     * audioManager.mode, whether Bluetooth SCO is on, the active communication device,
     * and the list of input devices.
     */
    @Suppress("DEPRECATION")
    fun logAudioRouting(context: Context, label: String) {
        val audioManager = getAudioManager(context)
        // Each device is named through deviceTypeName; a null communication device is logged as
        // none.
        val inputs = audioManager.getDevices(AudioManager.GET_DEVICES_INPUTS)
            .joinToString { deviceTypeName(it.type) }
        val commDevice = audioManager.communicationDevice?.let { deviceTypeName(it.type) } ?: "none"
        log.debug {
            "[mic-route] $label | mode=${audioManager.mode} " +
                "scoOn=${audioManager.isBluetoothScoOn} commDevice=$commDevice inputs=[$inputs]"
        }
    }

    @Suppress("DEPRECATION")
    private fun deviceTypeName(type: Int): String = when (type) {
        AudioDeviceInfo.TYPE_BUILTIN_MIC -> "BUILTIN_MIC"
        AudioDeviceInfo.TYPE_WIRED_HEADSET -> "WIRED_HEADSET"
        AudioDeviceInfo.TYPE_USB_HEADSET -> "USB_HEADSET"
        AudioDeviceInfo.TYPE_USB_DEVICE -> "USB_DEVICE"
        AudioDeviceInfo.TYPE_BLUETOOTH_SCO -> "BLUETOOTH_SCO"
        AudioDeviceInfo.TYPE_TELEPHONY -> "TELEPHONY"
        else -> "type=$type"
    }

    /**
     * Only wired and USB headsets count; a mic reported as USB_DEVICE is not treated as wired.
     */
    private fun isWiredMicConnected(audioManager: AudioManager): Boolean =
        audioManager.microphones.any {
            it.type == AudioDeviceInfo.TYPE_WIRED_HEADSET ||
                it.type == AudioDeviceInfo.TYPE_USB_HEADSET
        }

    private fun isBluetoothMicConnected(
        context: Context,
        audioManager: AudioManager,
    ): Boolean {
        // A reported SCO mic is enough on its own; otherwise a connected headset profile counts
        // even before any SCO link exposes the mic. With no adapter the answer is false.
        if (audioManager.microphones.any { it.type == AudioDeviceInfo.TYPE_BLUETOOTH_SCO }) {
            return true
        }
        val adapter = getBluetoothAdapter(context) ?: return false
        return adapter.getProfileConnectionState(BluetoothProfile.HEADSET) ==
            BluetoothProfile.STATE_CONNECTED
    }

    private fun routeToBluetooth(audioManager: AudioManager) {
        // SCO is requested first, and the silent voice-communication track then holds the link
        // that request opened.
        restartBluetoothSco(audioManager)
        startScoKeepAlive()
    }

    private fun clearBluetoothRoute(audioManager: AudioManager) {
        // Reverse of routeToBluetooth: the track is stopped before SCO is torn down.
        stopScoKeepAlive()
        audioManager.stopBluetoothSco()
    }

    /**
     * Starts a silent, endlessly looping voice-communication [AudioTrack] to keep the SCO link up.
     * Does nothing if the track is already running.
     */
    private fun startScoKeepAlive() {
        // Guard keeps at most one track alive; repeated Bluetooth selections reuse it.
        if (scoKeepAliveTrack != null) return
        // A zero-filled array is silence in 16-bit PCM; the buffer is 800 shorts × 2 bytes = 1600
        // bytes, holding the whole clip for static mode.
        val silentPcm = ShortArray(SCO_KEEP_ALIVE_FRAMES)
        scoKeepAliveTrack = AudioTrack.Builder()
            .setAudioAttributes(
                AudioAttributes.Builder()
                    .setUsage(AudioAttributes.USAGE_VOICE_COMMUNICATION)
                    .setContentType(AudioAttributes.CONTENT_TYPE_SPEECH)
                    .build(),
            )
            .setAudioFormat(
                AudioFormat.Builder()
                    .setEncoding(AudioFormat.ENCODING_PCM_16BIT)
                    .setSampleRate(SCO_SAMPLE_RATE)
                    .setChannelMask(AudioFormat.CHANNEL_OUT_MONO)
                    .build(),
            )
            .setTransferMode(AudioTrack.MODE_STATIC)
            .setBufferSizeInBytes(silentPcm.size * Short.SIZE_BYTES)
            .build()
            .also {
                // Static mode needs the data written before play; the loop end equals the frame
                // count, so the loop covers the entire mono buffer.
                it.write(silentPcm, 0, silentPcm.size)
                it.setLoopPoints(0, SCO_KEEP_ALIVE_FRAMES, -1) // loop forever
                it.play()
            }
        log.debug { "[mic-route] SCO keep-alive started" }
    }

    private fun stopScoKeepAlive() {
        scoKeepAliveTrack?.let {
            // stop() throws IllegalStateException on a track that never initialised; wrapping it
            // lets release still run.
            runCatching { it.stop() }
            it.release()
            log.debug { "[mic-route] SCO keep-alive stopped" }
        }
        // Cleared even when already null, so the next Bluetooth selection builds a fresh track.
        scoKeepAliveTrack = null
    }

    @Suppress("DEPRECATION")
    private fun restartBluetoothSco(audioManager: AudioManager) {
        // An active link is stopped first, so startBluetoothSco begins a new connection instead of
        // leaving the old one in place.
        if (audioManager.isBluetoothScoOn) {
            log.debug { "Existing SCO link, restarting" }
            audioManager.stopBluetoothSco()
        }
        audioManager.startBluetoothSco()
    }

    /**
     * Each call rebuilds the master key and opens the same encrypted preference file, encrypting
     * both keys and values.
     */
    private fun securePreferences(context: Context): SharedPreferences =
        EncryptedSharedPreferences.create(
            context,
            "extra_configs",
            MasterKey
                .Builder(context, MasterKey.DEFAULT_MASTER_KEY_ALIAS)
                .setKeyScheme(MasterKey.KeyScheme.AES256_GCM)
                .build(),
            EncryptedSharedPreferences.PrefKeyEncryptionScheme.AES256_SIV,
            EncryptedSharedPreferences.PrefValueEncryptionScheme.AES256_GCM,
        )

    /**
     * Lower wins in resolveSelection: wired 0, Bluetooth 1, built-in 2.
     */
    private fun priority(source: MicInputSource): Int = when (source) {
        MicInputSource.WIRED -> 0
        MicInputSource.BLUETOOTH -> 1
        MicInputSource.BUILT_IN -> 2
    }

    private fun getAudioManager(context: Context): AudioManager =
        context.getSystemService(Context.AUDIO_SERVICE) as AudioManager

    private fun getBluetoothAdapter(context: Context): BluetoothAdapter? =
        context.getSystemService(BluetoothManager::class.java)?.adapter
}
