package com.sylera.account.service

import android.accounts.AccountManager
import com.dorritix.deviceagent.IoTModule
import com.sylera.account.AriOSAccount
import com.sylera.account.model.JwtParser
import com.sylera.account.service.environment.EnvironmentRegistry
import com.sylera.account.service.provisioning.ProvisioningActivity
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.koin.core.context.GlobalContext
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import servers.AccountServers
import testing.idleMain
import testing.networkValidated

/** A2: the device account is provisioned from the device agent's token. */
@RunWith(RobolectricTestRunner::class)
class ProvisioningTest {
    private val app = RuntimeEnvironment.getApplication()
    /**
     * A new test instance is created for each test, so each test gets its own servers, which stop
     * closes afterwards.
     */
    private val servers = AccountServers.start()

    @After fun stop() = servers.close()

    @Test fun provisioningCreatesTheDeviceAccountThenOpensTheLogin() {
        val agent = IoTModule.install(app)
        Robolectric.buildActivity(ProvisioningActivity::class.java).setup()
        // A few main-looper turns let the activity's startup work run before the network is
        // reported validated.
        repeat(5) { idleMain(); Thread.sleep(20) }
        networkValidated()
        val env = GlobalContext.get().get<EnvironmentRegistry>().active.value
        val accounts = AccountManager.get(app)
        // Polls up to 300 times at 20 ms (about six seconds) until the account appears; after that
        // each remaining turn does nothing, and single() below fails on zero or several accounts.
        repeat(300) { if (accounts.getAccountsByType(AriOSAccount.DEVICE).isEmpty()) { idleMain(); Thread.sleep(20) } }
        val account = accounts.getAccountsByType(AriOSAccount.DEVICE).single()
        assertEquals("device.${env.id}", account.name)
        val claims = JwtParser.parse(accounts.peekAuthToken(account, AriOSAccount.TOKEN_TYPE_DEVICE)).getOrThrow()
        // The DeviceId field, cut from the connection string between "DeviceId=" and the next ";",
        // must equal the token's deviceId claim.
        assertEquals(agent.connectionString("x").substringAfter("DeviceId=").substringBefore(";"), claims.deviceId)
        assertEquals(1, agent.issued)
        // Waits up to about two seconds for a started activity without removing it from the queue;
        // nextStartedActivity below consumes it.
        repeat(100) { if (shadowOf(app).peekNextStartedActivity() == null) { idleMain(); Thread.sleep(20) } }
        assertEquals("com.sylera.account.action.LOGIN", shadowOf(app).nextStartedActivity?.action)
        assertTrue(accounts.getUserData(account, "refresh_token").isNotBlank())
    }
}
