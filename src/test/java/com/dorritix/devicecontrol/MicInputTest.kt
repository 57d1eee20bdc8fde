/*
 * Checks how the microphone input controller lists connected sources, picks the selected one,
 * routes a choice through an audio parameter, and falls back when the chosen source is not
 * connected. The bluetooth shadow's headset profile state decides whether the bluetooth source
 * counts as connected. The audio shadow records the `disable_headphone_mic` parameter that each
 * choice writes, and the custom AudioTrack shadow lets 16-bit static writes succeed.
 */
package com.dorritix.devicecontrol

import android.bluetooth.BluetoothAdapter
import android.bluetooth.BluetoothProfile
import android.media.AudioManager
import com.dorritix.devicecontrol.controllers.MicInputSource
import com.dorritix.devicecontrol.controllers.MicrophoneInputController
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.annotation.Implementation
import org.robolectric.annotation.Implements
import org.robolectric.shadows.ShadowAudioTrack

/** Robolectric's AudioTrack takes no 16-bit static data; the device's takes all that it is given. */
@Implements(android.media.AudioTrack::class)
class StaticAudioTrack : ShadowAudioTrack() {
    @Implementation
    protected fun native_write_short(data: ShortArray, offset: Int, size: Int, format: Int, isBlocking: Boolean) = size
}

/** D7: the microphone input, chosen, kept and routed; a disconnected choice falls back. */
@RunWith(RobolectricTestRunner::class)
@Config(application = android.app.Application::class, shadows = [StaticAudioTrack::class])
class MicInputTest {
    @Test fun theChosenInputIsRoutedAndKeptWhileItIsConnected() {
        // Installed before the application is obtained and the controller runs.
        android.host.DeviceKeyStore.install()
        val app = RuntimeEnvironment.getApplication()
        val audio = app.getSystemService(AudioManager::class.java)!!
        // With no headset or wired microphone, the built-in source is the only one connected.
        assertEquals(listOf(MicInputSource.BUILT_IN), MicrophoneInputController.getConnectedSources(app))
        val adapter = BluetoothAdapter.getDefaultAdapter()
        shadowOf(adapter).setProfileConnectionState(BluetoothProfile.HEADSET, BluetoothProfile.STATE_CONNECTED)
        // Once the headset profile connects, the bluetooth source is selected with no choice made,
        // because a connected bluetooth source wins by default.
        assertEquals(MicInputSource.BLUETOOTH, MicrophoneInputController.getSelectedSource(app))

        MicrophoneInputController.setSelectedSource(MicInputSource.WIRED, app)
        // Choosing the wired input writes "false" to `disable_headphone_mic`, even though no wired
        // microphone is present.
        assertEquals("false", shadowOf(audio).getParameter("disable_headphone_mic"))
        // a wired choice with no wired microphone falls back to the first source that is connected
        assertEquals(MicInputSource.BLUETOOTH, MicrophoneInputController.getSelectedSource(app))
        MicrophoneInputController.setSelectedSource(MicInputSource.BUILT_IN, app)
        assertEquals(MicInputSource.BUILT_IN, MicrophoneInputController.getSelectedSource(app))
        // The built-in choice writes "true", turning the headphone microphone off.
        assertEquals("true", shadowOf(audio).getParameter("disable_headphone_mic"))
        MicrophoneInputController.setSelectedSource(MicInputSource.BLUETOOTH, app)
        // The choice stays bluetooth, but once the headset disconnects the selection falls back to
        // the built-in source, the only one still connected.
        shadowOf(adapter).setProfileConnectionState(BluetoothProfile.HEADSET, BluetoothProfile.STATE_DISCONNECTED)
        assertEquals(MicInputSource.BUILT_IN, MicrophoneInputController.getSelectedSource(app))
    }
}
