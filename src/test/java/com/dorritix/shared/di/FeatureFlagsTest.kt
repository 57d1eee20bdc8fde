/*
 * Configures the account servers' remote config before the companion starts, so its first fetch
 * already sees these values, then reads the resulting feature state from the companion's graph.
 * The string values "true", "42" and "false" must come out as typed fields. A zero minimum version
 * code is taken as "not fetched yet", which is why the test polls on it. Enabling dev mode
 * afterwards must switch on the three dev features, whatever the remote values said.
 */
package com.dorritix.shared.di

import com.russhwolf.settings.Settings
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config
import servers.AccountServers
import testing.idleMain
import testing.startCompanion
import testing.stopCompanion

/** C14: features are switched by remote config and by dev mode. */
@RunWith(RobolectricTestRunner::class)
@Config(application = android.app.Application::class)
class FeatureFlagsTest {
    /**
     * Started in the field initializer, before the test body calls startCompanion, so the servers
     * are listening when the companion's graph is built.
     */
    private val servers = AccountServers.start()
    @After fun stop() { servers.close(); stopCompanion() }

    @Test fun remoteValuesThenDevMode() {
        servers.remoteConfig["is_tab_bar_enabled"] = "true"
        servers.remoteConfig["min_app_version_code"] = "42"
        servers.remoteConfig["is_no_encryption_warning_enabled"] = "false"
        val koin = startCompanion()
        val features = koin.get<FeatureConfiguration>()
        val settings = koin.get<Settings>()
        // Waits at most 500 rounds of main-looper idling plus 10 ms, about five seconds of sleep.
        // If the fetch never lands, the assertions below fail on 0 rather than hanging.
        repeat(500) { if (features.state.value.minAppVersionCode == 0L) { idleMain(); Thread.sleep(10) } }

        val state = features.state.value
        assertEquals(42L, state.minAppVersionCode)
        assertTrue(state.isTabBarEnabled)
        assertFalse(state.isNoEncryptionWarningEnabled)
        // the version that synced is kept, so the next start keeps the fetch throttle
        assertTrue(settings.getStringOrNull("lastSyncedRemoteConfigVersion") != null)

        // The check runs right after the call, with no idling, so enableDevMode must update state
        // synchronously.
        features.enableDevMode()
        assertTrue(features.state.value.isScreenSharingEnabled && features.state.value.isArDeviceControlEnabled && features.state.value.isAppSwitchingEnabled)
    }
}
