/*
 * Checks that the fade-out time is sent as given in milliseconds and read back as whole seconds,
 * and that an intent without the value reads as null.
 */
package com.dorritix.devicecontrol

import android.content.Intent
import com.dorritix.devicecontrol.controllers.IndicatorFadeController
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config

/** D8: the voice indicator's fade-out time, sent in the receiver's milliseconds and read back in whole seconds. */
@RunWith(RobolectricTestRunner::class)
@Config(application = android.app.Application::class)
class IndicatorFadeTest {
    @Test fun theFadeTimeIsSentAsGivenAndReadBackInSeconds() {
        val app = RuntimeEnvironment.getApplication()
        IndicatorFadeController.setFadeOutTime(app, 4500)
        val sent = shadowOf(app).broadcastIntents.last()
        // 4500 ms reads back as 4, so the seconds are truncated rather than rounded to 5.
        assertEquals(4, IndicatorFadeController.getFadeOutTime(sent))
        // An intent without the fade-out extra gives null, not 0.
        assertNull(IndicatorFadeController.getFadeOutTime(Intent()))
    }
}
