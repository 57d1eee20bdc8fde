/*
 * Checks how the assistant controller turns settings into broadcasts and parses them back, how the
 * global settings storage gives defaults and emits changes, how the package's enabled state is
 * switched, and how accessibility service entries are added and removed. Each controller setter
 * sends one broadcast, and the matching getter reads that same intent shape, so a sent intent can
 * be fed straight back to it. The storage and the services manager sit on the Robolectric content
 * resolver, so their writes show up as settings values.
 */
package com.dorritix.devicecontrol

import com.dorritix.devicecontrol.controllers.AriController
import com.dorritix.devicecontrol.controllers.AriController.ListeningMode
import android.content.pm.ApplicationInfo
import android.content.pm.PackageInfo
import android.content.pm.PackageManager
import android.os.Looper
import android.provider.Settings
import com.dorritix.common.AccessibilityServicesManager
import com.dorritix.common.SecureSettingsAccessibilityServicesDelegate
import com.dorritix.devicecontrol.storage.GlobalSystemSettingsStorage
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config

/** D10: the assistant's settings, sent to it and read back from its broadcasts, and the system's. */
@RunWith(RobolectricTestRunner::class)
@Config(application = android.app.Application::class)
class AriSettingsTest {
    /**
     * Each setter sends its own broadcast, so the last two intents are the mode intent and then
     * the timeout intent, in call order.
     */
    @Test fun settingsThatAreSentReadBackTheSame() {
        val app = RuntimeEnvironment.getApplication()
        AriController.setListeningMode(app, ListeningMode.MANUAL)
        AriController.setAlwaysListeningTimeout(app, 30)
        val (mode, timeout) = shadowOf(app).broadcastIntents.takeLast(2)
        // The broadcast is addressed to the assistant's package rather than sent to everyone.
        assertEquals("com.sylera.ari", mode.`package`)
        assertEquals(ListeningMode.MANUAL, AriController.getAriSettings(mode).listeningMode)
        // Each intent holds only its own setting, so the mode and the timeout are read from
        // separate intents.
        assertEquals(30L, AriController.getAriSettings(timeout).timeout)
        // an unknown or missing mode reads as always listening, a missing timeout as the default
        assertEquals(AriController.AriSettings(ListeningMode.ALWAYS, 5), AriController.getAriSettings(android.content.Intent()))
    }

    /**
     * Uses a fresh Robolectric resolver, so every value read first is the storage's built-in
     * default.
     */
    @Test fun systemSettingsKeepTheirDefaultsUntilWrittenAndAreWatched() = runBlocking {
        val storage = GlobalSystemSettingsStorage(RuntimeEnvironment.getApplication().contentResolver)
        assertTrue(storage.isAriUserSttEnabled && storage.isAriEnabledByAdmin && storage.isAutoTimeAllowed)
        assertFalse(storage.isAriConsented)
        storage.ariUserInputTimeoutSeconds = 0
        // Writing 0 reads back as the `ARI_NO_USER_INPUT_TIMEOUT` constant, not as 0.
        assertEquals(GlobalSystemSettingsStorage.ARI_NO_USER_INPUT_TIMEOUT, storage.ariUserInputTimeoutSeconds)
        storage.isAriUserSttEnabled = false
        assertFalse(storage.isAriUserSttEnabled)

        val seen = mutableListOf<Boolean>()
        // The unconfined dispatcher runs the collector at once, up to its first suspension, so the
        // current value `true` is recorded before the write below.
        val watching = launch(Dispatchers.Unconfined) { storage.isAriEnabledByAdminFlow().collect { seen += it } }
        storage.isAriEnabledByAdmin = false
        // The settings change reaches the flow through the main looper, so it has to be idled
        // before the second value arrives.
        shadowOf(Looper.getMainLooper()).idle()
        // Cancelling the collector lets `runBlocking` finish; otherwise the endless flow would
        // keep it waiting.
        watching.cancel()
        // Exactly one value per state: the initial one, then the change, with no duplicates.
        assertEquals(listOf(true, false), seen)
    }

    @Test fun aFreshlyInstalledAriIsDisabledAndEnabledExplicitly() {
        val app = RuntimeEnvironment.getApplication()
        val ari = "com.sylera.ari"
        // The package must be installed before the package manager will hold an enabled setting
        // for it.
        shadowOf(app.packageManager).installPackage(PackageInfo().apply { packageName = ari; applicationInfo = ApplicationInfo().apply { packageName = ari } })
        val services = AccessibilityServicesManager(SecureSettingsAccessibilityServicesDelegate(app.contentResolver))
        // a fresh install is in the DEFAULT state, in which Ari runs: the admin's switch turns it off
        AriController.setIsAriEnabled(app, services, app.packageManager, isUserEnabled = true, isAdminEnabled = false)
        assertEquals(PackageManager.COMPONENT_ENABLED_STATE_DISABLED, app.packageManager.getApplicationEnabledSetting(ari))
        // and enabling a fresh install sets it ENABLED, so the accessibility service follows
        app.packageManager.setApplicationEnabledSetting(ari, PackageManager.COMPONENT_ENABLED_STATE_DEFAULT, 0)
        AriController.setIsAriEnabled(app, services, app.packageManager, isUserEnabled = true, isAdminEnabled = true)
        assertEquals(PackageManager.COMPONENT_ENABLED_STATE_ENABLED, app.packageManager.getApplicationEnabledSetting(ari))
    }

    /**
     * The enabled services are stored as one colon-separated secure setting, and the manager
     * matches whole entries, not substrings.
     */
    @Test fun accessibilityServicesAreEnabledAsWholeEntries() {
        val resolver = RuntimeEnvironment.getApplication().contentResolver
        val services = AccessibilityServicesManager(SecureSettingsAccessibilityServicesDelegate(resolver))
        val ari = AccessibilityServicesManager.Ari
        services.enableService("${ari}Tools")
        // a name that prefixes an enabled one is still added, once
        services.enableService(ari)
        services.enableService(ari)
        // The second `enableService` call changes nothing, and the new entry is appended after the
        // existing one.
        assertEquals("${ari}Tools:$ari", Settings.Secure.getString(resolver, Settings.Secure.ENABLED_ACCESSIBILITY_SERVICES))
        services.disableService(ari)
        assertFalse(services.isServiceEnabled(ari))
        // Removing an entry leaves a longer entry that begins with the same name untouched.
        assertTrue(services.isServiceEnabled("${ari}Tools"))
    }
}
