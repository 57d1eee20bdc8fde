/*
 * Drives the device token refresh through WorkManager's test driver. The test provisions the
 * device account, runs the queued unique refresh work to its end, and checks that both tokens
 * rotate and that a follow-up refresh is enqueued. It then revokes the server's refresh tokens and
 * checks that the refresh queued by the start broadcast still succeeds with a new device token and
 * no user account. A second test checks that removing the device account re-queues its refresh
 * through the account-removed broadcast. runDeviceRefresh needs exactly one unfinished work item
 * under the device work name.
 */
package com.sylera.account.service

import android.accounts.AccountManager
import android.content.Intent
import androidx.work.WorkInfo
import androidx.work.WorkManager
import androidx.work.testing.WorkManagerTestInitHelper
import com.dorritix.deviceagent.IoTModule
import com.sylera.account.AriOSAccount
import com.sylera.account.service.account.DeviceAccountProvisioner
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.koin.core.context.GlobalContext
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import servers.AccountServers
import testing.pumping

/** A8: token refresh through its worker; on a denied refresh the device is provisioned again. */
@RunWith(RobolectricTestRunner::class)
class TokenRefreshTest {
    private val app = RuntimeEnvironment.getApplication()
    private val servers = AccountServers.start()
    private val accounts = AccountManager.get(app)
    private val work = WorkManager.getInstance(app)
    /**
     * Unique-work name of the device refresh; the scheduled follow-up uses the same name with
     * ".scheduled" appended.
     */
    private val deviceWork = "com.sylera.account.token_refresh.com.sylera.account.device"

    @After fun stop() = servers.close()

    /** Runs the device's queued refresh work and returns how it ended. */
    private fun runDeviceRefresh(): WorkInfo.State {
        // single with a predicate throws when there are zero or several unfinished items, so a
        // refresh must already be queued when this is called.
        val info = work.getWorkInfosForUniqueWork(deviceWork).get().single { !it.state.isFinished }
        // Declares the work's constraints met so that the test driver lets the work run.
        WorkManagerTestInitHelper.getTestDriver(app)!!.setAllConstraintsMet(info.id)
        return pumping {
            var state = work.getWorkInfoById(info.id).get()!!.state
            // Polls every 20 ms until the work is finished, then returns SUCCEEDED, FAILED or
            // CANCELLED.
            while (!state.isFinished) { Thread.sleep(20); state = work.getWorkInfoById(info.id).get()!!.state }
            state
        }
    }

    /**
     * Fails unless exactly one device account exists; peekAuthToken returns the stored token
     * without asking the authenticator for a new one.
     */
    private fun deviceToken() = accounts.getAccountsByType(AriOSAccount.DEVICE).single().let { accounts.peekAuthToken(it, AriOSAccount.TOKEN_TYPE_DEVICE) }

    @Test fun refreshRotatesTokensAndADenialProvisionsTheDeviceAgain() {
        IoTModule.install(app)
        pumping { GlobalContext.get().get<DeviceAccountProvisioner>().ensureDeviceAccount() }
        val first = deviceToken()
        // Kept so that the check below can show that the refresh token was rotated too, not only
        // the access token.
        val firstRefresh = accounts.getUserData(accounts.getAccountsByType(AriOSAccount.DEVICE).single(), "refresh_token")

        assertEquals(WorkInfo.State.SUCCEEDED, runDeviceRefresh())
        val second = deviceToken()
        assertNotEquals(first, second)
        assertNotEquals(firstRefresh, accounts.getUserData(accounts.getAccountsByType(AriOSAccount.DEVICE).single(), "refresh_token"))
        // the next refresh is scheduled before the new token expires
        assertTrue(work.getWorkInfosForUniqueWork("$deviceWork.scheduled").get().any { it.state == WorkInfo.State.ENQUEUED })

        // the session is revoked: the start broadcast queues a refresh, which is denied
        servers.revokeRefreshTokens()
        // The broadcast is limited to the app's own package so that the app's receiver gets it.
        app.sendBroadcast(Intent("com.sylera.account.service.action.START").setPackage(app.packageName))
        pumping { Thread.sleep(50) }
        // The denied refresh still ends SUCCEEDED because the device is provisioned again, so a
        // new device token appears while no user account remains.
        assertEquals(WorkInfo.State.SUCCEEDED, runDeviceRefresh())
        val account = accounts.getAccountsByType(AriOSAccount.DEVICE).single()
        assertNotEquals(second, accounts.peekAuthToken(account, AriOSAccount.TOKEN_TYPE_DEVICE))
        assertTrue(accounts.getAccountsByType(AriOSAccount.USER).isEmpty())
    }

    @Test fun removingTheDeviceAccountQueuesItsReprovisioning() {
        // the start's queued refresh is cancelled, so only the receiver can queue another
        work.cancelUniqueWork(deviceWork).result.get()
        accounts.getAccountsByType(AriOSAccount.DEVICE).forEach { accounts.removeAccountExplicitly(it) }
        // The removal broadcast is sent explicitly with the device account type, which is how the
        // app's receiver learns of it here.
        app.sendBroadcast(Intent(AccountManager.ACTION_ACCOUNT_REMOVED).putExtra(AccountManager.KEY_ACCOUNT_TYPE, AriOSAccount.DEVICE).setPackage(app.packageName))
        pumping { Thread.sleep(50) }
        assertTrue(work.getWorkInfosForUniqueWork(deviceWork).get().any { it.state == WorkInfo.State.ENQUEUED })
    }
}
