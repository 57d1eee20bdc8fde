/*
 * Covers the device-code login on the login screen against the fake servers. First a denied code
 * must show the workspace-access error, with no user account stored. Then a restarted login must
 * show a different code, which the server approves. The token stored for the new user account must
 * carry the expected subject and device id, and the success screen must finish the activity by
 * itself.
 */
package com.sylera.account.service

import android.accounts.AccountManager
import com.sylera.account.AriOSAccount
import com.sylera.account.model.JwtParser
import com.sylera.account.service.auth0.Auth0Client
import com.sylera.account.service.token.AuthorizationPending
import com.sylera.account.service.token.SlowDown
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.koin.core.context.GlobalContext
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import servers.AccountServers
import testing.click
import testing.idleMain
import testing.loginScreen
import testing.pumping
import testing.texts
import testing.waitFor

/** A3: login by device code, approved and denied on the login page. */
@RunWith(RobolectricTestRunner::class)
class DeviceCodeLoginTest {
    private val app = RuntimeEnvironment.getApplication()
    private val servers = AccountServers.start()
    private val accounts = AccountManager.get(app)

    @After fun stop() = servers.close()

    @Test fun aDeniedCodeShowsWhyThenARestartedLoginIsApproved() {
        // loginScreen returns the started activity together with the user code it displays.
        val (activity, deniedCode) = loginScreen(servers)
        // a poll sooner than the code's interval is answered slow_down, which the client reads as such
        val auth0 = GlobalContext.get().get<Auth0Client>()
        // A separate device code is requested straight from the client, so the two polls do not
        // touch the code on screen; the second poll comes right after the first.
        val polls = pumping { auth0.requestDeviceCode().getOrThrow().deviceCode.let { listOf(auth0.pollForToken(it), auth0.pollForToken(it)) } }
        assertEquals(listOf(AuthorizationPending, SlowDown), polls)
        // The server denies the shown code with the workspace_access_denied error, which the
        // screen must turn into its own message.
        servers.deny(deniedCode, "workspace_access_denied")
        val denied = activity.waitFor("No access to the workspace")
        assertTrue("shown: $denied", denied.any { it.startsWith("You have no access to this workspace") })
        assertTrue(accounts.getAccountsByType(AriOSAccount.USER).isEmpty())

        activity.window.decorView.click("RESTART LOGIN")
        val code = Regex("[A-Z]{4}-[A-Z]{4}")
        // The screen is polled for up to 300 rounds until it shows a code of the expected form
        // that differs from the denied one.
        repeat(300) { if (activity.window.decorView.texts().none { code.matches(it) && it != deniedCode }) { idleMain(); Thread.sleep(20) } }
        val userCode = activity.window.decorView.texts().first { code.matches(it) && it != deniedCode }
        servers.approve(userCode, AccountServers.User("auth0|jane", "Jane Doe", "jane@mail.example"))
        val shown = activity.waitFor("Welcome!")
        assertTrue("shown: $shown", "You are logged in as Jane Doe." in shown)
        val user = accounts.getAccountsByType(AriOSAccount.USER).single()
        val claims = JwtParser.parse(accounts.peekAuthToken(user, AriOSAccount.TOKEN_TYPE_USER)).getOrThrow()
        assertEquals("auth0|jane", claims.sub)
        // The token's deviceId claim must equal the pairing code that the server recorded, which
        // ties the login to this device.
        assertEquals(servers.pairingCodes.values.first(), claims.deviceId)
        // the success screen closes itself and hands the account back
        repeat(300) { if (!activity.isFinishing) { idleMain(); Thread.sleep(20) } }
        assertTrue(activity.isFinishing)
    }
}
