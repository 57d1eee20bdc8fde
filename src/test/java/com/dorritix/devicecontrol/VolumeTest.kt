/*
 * Checks the volume controller's step and ratio views of the device volume against the music
 * stream, and checks that the polled audio monitor reads back a percentage it set. The controller
 * works on `AudioManager` directly. The monitor updates its value asynchronously, so the test
 * polls until it settles. A call-redirect mode shows that a volume request is ignored when the
 * mode has no relevant stream.
 */
package com.dorritix.devicecontrol

import android.content.Context
import android.media.AudioManager
import com.dorritix.common.Percentage
import com.dorritix.coroutines.AppDispatchers
import com.dorritix.devicecontrol.controllers.VolumeController
import com.dorritix.devicecontrol.monitors.AudioCommander
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.annotation.Config
import testing.waitFor

/** D2: the device volume as a ratio and as steps, on the main stream and the streams that follow it; the legacy monitor's percentage. */
@RunWith(RobolectricTestRunner::class)
@Config(application = android.app.Application::class)
class VolumeTest {
    @Test fun volumeStepsAndRatiosMoveTheStreams() {
        val app = RuntimeEnvironment.getApplication()
        val audio = app.getSystemService(Context.AUDIO_SERVICE) as AudioManager
        val volume = VolumeController(app)
        // The level range is an `IntRange` of volume steps; its ends are the lowest and highest
        // levels.
        val steps = volume.deviceVolumeLevelRange
        volume.deviceVolumeLevel = steps.last
        // The top step is a ratio of exactly 1 and puts the music stream at its maximum.
        assertEquals(1f, volume.deviceVolume, 0f)
        assertEquals(audio.getStreamMaxVolume(AudioManager.STREAM_MUSIC), audio.getStreamVolume(AudioManager.STREAM_MUSIC))
        volume.deviceVolume = 0.5f
        // A ratio of 0.5 lands within one step of the range's midpoint, since steps are whole
        // numbers.
        assertEquals((steps.first + steps.last) / 2f, volume.deviceVolumeLevel.toFloat(), 1f)
        // The stream follows the ratio, within 0.1 of half its maximum.
        assertEquals(0.5f, audio.getStreamVolume(AudioManager.STREAM_MUSIC) / audio.getStreamMaxVolume(AudioManager.STREAM_MUSIC).toFloat(), 0.1f)
    }

    @Suppress("DEPRECATION")
    @Test fun theMonitorReadsBackTheVolumeItSets() {
        val commander = AudioCommander(RuntimeEnvironment.getApplication(), AppDispatchers())
        // 60 % of the music stream's 15 steps is a whole step, and music is the last relevant stream read
        commander.setVolume(Percentage(60f))
        // The monitor's value updates asynchronously, so the test polls until it is within 0.01 of
        // 60.
        waitFor("the polled volume") { kotlin.math.abs(commander.currentVolume.value.value - 60f) < 0.01f }
        // a mode with no relevant stream, such as a call redirect, leaves the volume as it is
        val audio = RuntimeEnvironment.getApplication().getSystemService(Context.AUDIO_SERVICE) as AudioManager
        audio.mode = AudioManager.MODE_CALL_REDIRECT
        commander.setVolume(Percentage(20f))
        // The stream stays at 9, the 60 % set earlier (0.6 × 15); a 20 % request would have made
        // it 3.
        assertEquals(9, audio.getStreamVolume(AudioManager.STREAM_MUSIC))
        // Closing stops the monitor.
        commander.close()
    }
}
