package com.dorritix.shared.di

import com.dorritix.coroutines.AppDispatchers
import com.dorritix.shared.data.link.LinkRepositoryImpl
import com.russhwolf.settings.PreferencesSettings
import java.util.prefs.Preferences
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.koin.core.context.startKoin
import org.koin.core.context.stopKoin
import org.koin.dsl.module
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config
import servers.AccountServers
import testing.idleMain

/** C14: features are switched by remote config, with their defaults until it answers, and by dev mode. */
@RunWith(RobolectricTestRunner::class)
@Config(application = android.app.Application::class)
class FeatureFlagsTest {
    private val servers = AccountServers.start()
    private val node = Preferences.userRoot().node("feature-flags-test-${System.nanoTime()}")
    @After fun stop() { servers.close(); node.removeNode(); stopKoin() }

    @Test fun remoteValuesThenDevMode() {
        servers.remoteConfig["is_tab_bar_enabled"] = "true"
        servers.remoteConfig["min_app_version_code"] = "42"
        servers.remoteConfig["is_no_encryption_warning_enabled"] = "false"
        // the companion app starts Koin before its features; the link encryption reads its dispatchers from it
        startKoin { modules(module { single { AppDispatchers() } }) }
        val settings = PreferencesSettings(node)
        val features = FeatureConfiguration(AppDispatchers(), LinkRepositoryImpl(AppDispatchers()), settings)
        repeat(500) { if (features.state.value.minAppVersionCode == 0L) { idleMain(); Thread.sleep(10) } }

        val state = features.state.value
        assertEquals(42L, state.minAppVersionCode)
        assertTrue(state.isTabBarEnabled)
        assertFalse(state.isNoEncryptionWarningEnabled)
        // not in the template: the defaults
        assertFalse(state.isScreenSharingEnabled)
        assertFalse(state.isAppSwitchingEnabled)
        // the version that synced is kept, so the next start keeps the fetch throttle
        assertTrue(settings.getStringOrNull("lastSyncedRemoteConfigVersion") != null)

        features.enableDevMode()
        assertTrue(features.state.value.isScreenSharingEnabled && features.state.value.isArDeviceControlEnabled && features.state.value.isAppSwitchingEnabled)
    }
}
