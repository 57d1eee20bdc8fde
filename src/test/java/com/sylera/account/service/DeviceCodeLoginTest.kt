package com.sylera.account.service

import android.accounts.AccountManager
import android.app.Activity
import com.dorritix.deviceagent.IoTModule
import com.sylera.account.AriOSAccount
import com.sylera.account.model.JwtParser
import com.sylera.account.service.account.DeviceAccountProvisioner
import com.sylera.account.service.account.ProvisioningResult
import com.sylera.account.service.login.LoginActivity
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.koin.core.context.GlobalContext
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import servers.AccountServers
import testing.idleMain
import testing.networkValidated
import testing.pumping
import testing.texts

/** A3: login by device code, approved and denied on the login page. */
@RunWith(RobolectricTestRunner::class)
class DeviceCodeLoginTest {
    private val app = RuntimeEnvironment.getApplication()
    private val servers = AccountServers.start()
    private val accounts = AccountManager.get(app)

    @After fun stop() = servers.close()

    private fun loginScreen(): Pair<Activity, String> {
        IoTModule.install(app)
        assertEquals(ProvisioningResult.Success, pumping { GlobalContext.get().get<DeviceAccountProvisioner>().ensureDeviceAccount() })
        val activity = Robolectric.buildActivity(LoginActivity::class.java).setup().get()
        repeat(5) { idleMain(); Thread.sleep(20) }
        networkValidated()
        val code = Regex("[A-Z]{4}-[A-Z]{4}")
        repeat(300) { if (activity.window.decorView.texts().none(code::matches)) { idleMain(); Thread.sleep(20) } }
        val shown = activity.window.decorView.texts()
        assertTrue("shown: $shown", shown.containsAll(listOf("On your phone or computer, go to", "and enter the code")))
        // the pairing code that the login asked for names this device
        assertEquals(listOf(accounts.getUserData(accounts.getAccountsByType(AriOSAccount.DEVICE).single(), "device_id")), servers.pairingCodes.values.toList())
        return activity to shown.first(code::matches)
    }

    private fun Activity.waitFor(text: String): List<String> {
        repeat(400) { if (text !in window.decorView.texts()) { idleMain(); Thread.sleep(20) } }
        return window.decorView.texts()
    }

    @Test fun anApprovedCodeSignsTheUserIn() {
        val (activity, userCode) = loginScreen()
        servers.approve(userCode, AccountServers.User("auth0|jane", "Jane Doe", "jane@mail.example"))
        val shown = activity.waitFor("Welcome!")
        assertTrue("shown: $shown", "You are logged in as Jane Doe." in shown)
        val user = accounts.getAccountsByType(AriOSAccount.USER).single()
        val claims = JwtParser.parse(accounts.peekAuthToken(user, AriOSAccount.TOKEN_TYPE_USER)).getOrThrow()
        assertEquals("auth0|jane", claims.sub)
        assertEquals(servers.pairingCodes.values.single(), claims.deviceId)
        // the success screen closes itself and hands the account back
        repeat(300) { if (!activity.isFinishing) { idleMain(); Thread.sleep(20) } }
        assertTrue(activity.isFinishing)
    }

    @Test fun aDeniedCodeShowsWhy() {
        val (activity, userCode) = loginScreen()
        servers.deny(userCode, "workspace_access_denied")
        val shown = activity.waitFor("No access to the workspace")
        assertTrue("shown: $shown", shown.any { it.startsWith("You have no access to this workspace") })
        assertTrue(accounts.getAccountsByType(AriOSAccount.USER).isEmpty())
    }
}
