/*
 * Checks that the voice service controllers build request broadcasts correctly and parse reply
 * intents, including the defaults for missing extras. It also checks that file sharing is queried
 * through one package's component and set through another's. `sent` reads the last broadcast, and
 * `reply` builds a reply intent by hand, so each parser is tested on intents it sent itself and on
 * intents built here.
 */
package com.dorritix.devicecontrol

import android.content.Intent
import com.dorritix.devicecontrol.controllers.DictationController
import com.dorritix.devicecontrol.controllers.DictationController.DictationMode
import com.dorritix.devicecontrol.controllers.FileSharingController
import com.dorritix.devicecontrol.controllers.HelpCommandController
import com.dorritix.devicecontrol.controllers.MicrophoneController
import com.dorritix.devicecontrol.controllers.MouseController
import com.dorritix.devicecontrol.controllers.NoiseCancellationController
import com.dorritix.devicecontrol.controllers.NoiseCancellationController.NoiseCancellationMode
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config

/** D8 the voice service's controllers and D9 file sharing: requests as sent, replies as read. */
@RunWith(RobolectricTestRunner::class)
@Config(application = android.app.Application::class)
class VoiceControllersTest {
    private val app = RuntimeEnvironment.getApplication()
    /**
     * The most recent broadcast the application sent.
     */
    private fun sent(): Intent = shadowOf(app).broadcastIntents.last()
    private fun reply(action: String, vararg extras: Pair<String, Any>) = Intent(action).apply {
        // Only Boolean and String extras are supported; any other type would fail the cast to
        // String.
        extras.forEach { (key, value) -> if (value is Boolean) putExtra(key, value) else putExtra(key, value as String) }
    }
    private val extra = "com.dorritix.wearhf.intent.extra."

    @Test fun voiceSettingsAskForAReplyThatTheirCallersCanHear() {
        DictationController.requestDictationMode(app)
        // The request names the action its reply will come back on.
        val replyAction = sent().getStringExtra(extra + "RETURN_INTENT")!!
        assertEquals(DictationController.ACTION_DICTATION_STATE, replyAction)
        // The string "dictation_local" parses to `DictationMode.LOCAL`.
        assertEquals(DictationMode.LOCAL, DictationController.getDictationModeFromIntent(reply(replyAction, extra + "MODE" to "dictation_local")))
        DictationController.setDictationMode(app, DictationMode.CLOUD)
        // The set request uses the same extra the reply parser reads, so the sent intent parses
        // back to CLOUD.
        assertEquals(DictationMode.CLOUD, DictationController.getDictationModeFromIntent(sent()))

        MicrophoneController.requestAutoMuteState(app)
        assertEquals(MicrophoneController.ACTION_AUTO_MUTE_STATUS, sent().getStringExtra(extra + "RETURN_INTENT"))
        // A reply with no status extra reads as auto-mute enabled.
        assertTrue(MicrophoneController.isAutoMuteEnabled(reply(MicrophoneController.ACTION_AUTO_MUTE_STATUS)))
        assertFalse(MicrophoneController.isAutoMuteEnabled(reply(MicrophoneController.ACTION_AUTO_MUTE_STATUS, extra + "STATUS" to false)))
        MicrophoneController.setAutoMuteState(app, false)
        // The default passed here is true, so reading false proves the extra was written.
        assertFalse(sent().getBooleanExtra(extra + "ENABLE", true))

        HelpCommandController.setIsHelpCommandVisible(app, true)
        assertTrue(HelpCommandController.isHelpCommandVisible(sent()))
        // With no extra, the help command reads as hidden.
        assertFalse(HelpCommandController.isHelpCommandVisible(reply(HelpCommandController.STATUS_SHOW_HELP_COMMANDS)))

        MouseController.setMouseState(app, true)
        assertTrue(MouseController.isMouseEnabled(sent()))
        // Setting the mouse state also asks the service to report its status back.
        assertTrue(sent().getBooleanExtra(extra + "MOUSE_GET_STATUS", false))

        NoiseCancellationController.setNoiseCancellationMode(app, NoiseCancellationMode.HIGH)
        assertEquals(NoiseCancellationMode.HIGH, NoiseCancellationController.getNoiseCancellationMode(sent()))
        // A valid mode on a different action gives null, so the parser checks the action before
        // the extra.
        assertNull(NoiseCancellationController.getNoiseCancellationMode(reply("x", extra + "NOISE_CANCELLATION_MODE" to "HIGH")))
    }

    @Test fun fileSharingIsAskedOfSettingsAndSetThroughTheDeviceAgent() {
        FileSharingController.requestFileSharingState(app)
        // The state query is addressed to the settings package's component.
        assertEquals("com.android.settings", sent().component!!.packageName)
        FileSharingController.setFileSharingState(app, true)
        // The state change is addressed to the device agent's component instead.
        assertEquals("com.dorritix.deviceagent", sent().component!!.packageName)
        assertTrue(sent().getBooleanExtra("com.android.settings.dorritix_file_sharing_ENABLED", false))

        val usb = FileSharingController.ACTION_USB_STATE
        // The USB state reply counts as enabled only when both connected and mtp are set.
        assertEquals(true, FileSharingController.isFileSharingEnabled(reply(usb, "connected" to true, "mtp" to true)))
        // Without "connected", the state is unknown (null), not false.
        assertNull(FileSharingController.isFileSharingEnabled(reply(usb, "mtp" to true)))
        val default = FileSharingController.ACTION_USB_DEFAULT_GET
        // The default-mode reply with `usbMode` "none" reads as disabled.
        assertEquals(false, FileSharingController.isFileSharingEnabled(reply(default, "usbMode" to "none")))
        // Without a `usbMode` extra the answer is null.
        assertNull(FileSharingController.isFileSharingEnabled(reply(default)))
    }
}
