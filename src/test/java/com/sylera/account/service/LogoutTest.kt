/*
 * Checks that opening LogoutActivity removes the user account and enqueues a tagged worker. Once
 * its constraints are met, the worker reports the logout with the user's subject and workspace to
 * the fake server. The test sets up a device account and a user account with a stored token before
 * launching the activity. It then drives the worker with WorkManager's test driver and waits for
 * the screen to close itself.
 */
package com.sylera.account.service

import android.accounts.Account
import android.accounts.AccountManager
import android.os.Bundle
import androidx.work.testing.WorkManagerTestInitHelper
import androidx.work.WorkInfo
import androidx.work.WorkManager
import com.dorritix.deviceagent.IoTModule
import com.sylera.account.AriOSAccount
import com.sylera.account.service.account.AccountAuthenticator
import com.sylera.account.service.account.DeviceAccountProvisioner
import com.sylera.account.service.account.UserLogoutManager
import com.sylera.account.service.environment.EnvironmentRegistry
import com.sylera.account.service.logout.LogoutActivity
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
import testing.epoch
import testing.idleMain
import testing.jwt
import testing.pumping
import testing.texts

/** A7: logout removes the user account and its worker reports the logout. */
@RunWith(RobolectricTestRunner::class)
class LogoutTest {
    private val app = RuntimeEnvironment.getApplication()
    private val servers = AccountServers.start()
    private val koin = GlobalContext.get()

    @After fun stop() = servers.close()

    @Test fun logoutRemovesTheUserAndReportsIt() {
        IoTModule.install(app)
        pumping { koin.get<DeviceAccountProvisioner>().ensureDeviceAccount() }
        val env = koin.get<EnvironmentRegistry>().active.value
        val accounts = AccountManager.get(app)
        val user = Account(AriOSAccount.userAccountName(env), AriOSAccount.USER)
        // The environment id is stored as user data so the account is tied to the active
        // environment.
        accounts.addAccountExplicitly(user, null, Bundle().apply { putString(AriOSAccount.KEY_ENVIRONMENT, env.id) })
        koin.get<AccountAuthenticator>().updateAccount(user, jwt("sub" to "auth0|jane", "workspace" to "ws-1", "exp" to epoch(3600)), null)

        val activity = Robolectric.buildActivity(LogoutActivity::class.java).setup().get()
        // The activity logs out on launch without any click; the loop waits up to 300 rounds of 20
        // ms... until the logged-out text appears, for up to 100 rounds of 20 ms.
        repeat(100) { if ("You are logged out" !in activity.window.decorView.texts()) { idleMain(); Thread.sleep(20) } }
        assertTrue(accounts.getAccountsByType(AriOSAccount.USER).isEmpty())

        val work = WorkManager.getInstance(app).getWorkInfosByTag(UserLogoutManager.WORK_TAG).get().single()
        // The worker waits on constraints, so the test driver marks them met to let it run.
        WorkManagerTestInitHelper.getTestDriver(app)!!.setAllConstraintsMet(work.id)
        val state = pumping {
            var info = WorkManager.getInstance(app).getWorkInfoById(work.id).get()!!
            // Polls with no upper bound until the work reaches a finished state.
            while (!info.state.isFinished) { Thread.sleep(20); info = WorkManager.getInstance(app).getWorkInfoById(work.id).get()!! }
            info.state
        }
        assertEquals(WorkInfo.State.SUCCEEDED, state)
        assertEquals(listOf("auth0|jane" to "ws-1"), servers.logoutEvents)
        // then the screen closes itself
        repeat(300) { if (!activity.isFinishing) { idleMain(); Thread.sleep(20) } }
        assertTrue(activity.isFinishing)
    }
}
