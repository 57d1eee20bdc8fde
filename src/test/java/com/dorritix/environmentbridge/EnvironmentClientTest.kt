/*
 * Checks the environment client against the registry held in the Koin global context, then drives
 * the debug accounts screen and watches the swap reach the environment repository's `swaps` flow.
 * The swap listener is started before the screen is built, so it is already subscribed when the
 * button is clicked. Screen changes show up asynchronously, so each step waits on the rendered
 * texts before going on.
 */
package com.dorritix.environmentbridge

import android.accounts.AccountManager
import com.dorritix.coroutines.AppDispatchers
import com.sylera.account.AriOSAccount
import com.sylera.account.service.debug.DebugAccountsActivity
import com.sylera.account.service.environment.EnvironmentRegistry
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.GlobalScope
import kotlinx.coroutines.async
import kotlinx.coroutines.flow.first
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.koin.core.context.GlobalContext
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import testing.addAriAccount
import testing.click
import testing.jwt
import testing.texts
import testing.waitFor

/**
 * E1 and A11: the environment client reads the app's own EnvironmentProvider, and hears the swap
 * that the debug screen's Set active makes; Delete there removes the account.
 */
@RunWith(RobolectricTestRunner::class)
class EnvironmentClientTest {
    private val app = RuntimeEnvironment.getApplication()

    @OptIn(kotlinx.coroutines.DelicateCoroutinesApi::class)
    @Test fun theClientReadsTheActiveEnvironmentAndHearsTheDebugScreensSwap() {
        val registry = GlobalContext.get().get<EnvironmentRegistry>()
        // `loadBlocking` returns null when there is nothing to read; here the provider is present,
        // so it is non-null.
        val snapshot = EnvironmentClient(app).loadBlocking()!!
        assertEquals(registry.active.value, snapshot.environment)
        // The config is the one the registry gives for this app's package.
        assertEquals(registry.configFor(app.packageName), snapshot.config)

        val accounts = AccountManager.get(app)
        // Adds a device account for the DEV environment, with a token whose subject is "dev-1".
        accounts.addAriAccount(AriOSAccount.DEVICE, Environment.DEV, jwt("sub" to "dev-1"))
        // Subscribes on IO ahead of time, so the first swap after the click is caught while the
        // test thread drives the screen; `GlobalScope` is why the opt-in is needed.
        val swap = GlobalScope.async(Dispatchers.IO) { EnvironmentRepository(app, AppDispatchers()).swaps.first() }
        val screen = Robolectric.buildActivity(DebugAccountsActivity::class.java).setup().get().window.decorView
        // The list fills in asynchronously, so the test waits for the entry before clicking.
        waitFor("the account listed") { "device.dev (${AriOSAccount.DEVICE})" in screen.texts() }
        screen.click("Set active")
        waitFor("the swap heard") { swap.isCompleted }
        assertEquals(Environment.DEV, swap.getCompleted())
        // The screen marks the account active only after the swap.
        waitFor("the account shown active") { "device.dev (${AriOSAccount.DEVICE}) active" in screen.texts() }

        screen.click("Delete")
        waitFor("the account gone") { "No accounts" in screen.texts() }
        // Delete removes the account from `AccountManager` as well as from the list.
        assertTrue(accounts.getAccountsByType(AriOSAccount.DEVICE).isEmpty())
    }
}
