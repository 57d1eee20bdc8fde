package com.dorritix.devicecontrol

import com.dorritix.devicecontrol.controllers.AriController
import com.dorritix.devicecontrol.controllers.AriController.ListeningMode
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config

/** D10: the assistant's settings, sent to the assistant and read back from its broadcasts. */
@RunWith(RobolectricTestRunner::class)
@Config(application = android.app.Application::class)
class AriSettingsTest {
    @Test fun settingsThatAreSentReadBackTheSame() {
        val app = RuntimeEnvironment.getApplication()
        AriController.setListeningMode(app, ListeningMode.MANUAL)
        AriController.setAlwaysListeningTimeout(app, 30)
        val (mode, timeout) = shadowOf(app).broadcastIntents.takeLast(2)
        assertEquals("com.sylera.ari", mode.`package`)
        assertEquals(ListeningMode.MANUAL, AriController.getAriSettings(mode).listeningMode)
        assertEquals(30L, AriController.getAriSettings(timeout).timeout)
        // an unknown or missing mode reads as always listening, a missing timeout as the default
        assertEquals(AriController.AriSettings(ListeningMode.ALWAYS, 5), AriController.getAriSettings(android.content.Intent()))
    }
}
