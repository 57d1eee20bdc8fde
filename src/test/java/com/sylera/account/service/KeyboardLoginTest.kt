/*
 * Checks the keyboard login. Pressing USE KEYBOARD opens the Auth0 SDK's browser flow, which the
 * Browser test helper completes as the server's browserUser. The user account stored afterwards
 * must carry that user's subject.
 */
package com.sylera.account.service

import android.accounts.AccountManager
import com.sylera.account.AriOSAccount
import com.sylera.account.model.JwtParser
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import servers.AccountServers
import servers.Browser
import testing.click
import testing.idleMain
import testing.loginScreen
import testing.waitFor

/** A4: the keyboard login, in the browser that the Auth0 SDK opens. */
@RunWith(RobolectricTestRunner::class)
class KeyboardLoginTest {
    private val app = RuntimeEnvironment.getApplication()
    private val servers = AccountServers.start()

    @After fun stop() = servers.close()

    @Test fun theBrowserLoginSignsTheUserIn() {
        // Browser.install must run before the login screen starts so the browser that the SDK
        // opens can be intercepted.
        Browser.install(app)
        servers.browserUser = AccountServers.User("auth0|kim", "Kim Lee", "kim@mail.example", features = "ari.advanced")
        val (activity, _) = loginScreen(servers)
        activity.window.decorView.click("USE KEYBOARD")
        var opened = false
        // completeLogin is retried each round until it returns true, up to 200 rounds of 20 ms.
        repeat(200) { if (!opened) { idleMain(); Thread.sleep(20); opened = Browser.completeLogin(app) } }
        assertTrue(opened)
        val shown = activity.waitFor("Welcome!")
        assertTrue("shown: $shown", "You are logged in as Kim Lee." in shown)
        val accounts = AccountManager.get(app)
        val user = accounts.getAccountsByType(AriOSAccount.USER).single()
        assertEquals("auth0|kim", JwtParser.parse(accounts.peekAuthToken(user, AriOSAccount.TOKEN_TYPE_USER)).getOrThrow().sub)
    }
}
