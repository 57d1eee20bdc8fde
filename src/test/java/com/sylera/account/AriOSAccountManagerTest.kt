/*
 * Checks how the account manager turns the device and user accounts stored in Android's
 * AccountManager into an AccountState, feature gates and a device token. Each test seeds
 * Robolectric's AccountManager through addAriAccount with tokens built by jwt, then builds a
 * manager over it. State is read straight from manager.state.value after construction or refresh,
 * so the manager is expected to have resolved its state by the time those calls return. A device
 * account alone yields DeviceOnly, adding a user yields Authenticated, and a user without a device
 * yields NoAccount.
 */
package com.sylera.account

import android.accounts.AccountManager
import com.dorritix.coroutines.AppDispatchers
import com.dorritix.environmentbridge.Environment
import com.sylera.account.model.AccountState
import com.sylera.account.model.Feature
import com.sylera.account.model.SubscriptionPlan
import com.sylera.account.model.Workspace
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertThrows
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import testing.addAriAccount
import testing.epoch
import testing.jwt

/** L1: account state, feature gates and the device token, over Android's AccountManager. */
@RunWith(RobolectricTestRunner::class)
class AriOSAccountManagerTest {
    private val context = RuntimeEnvironment.getApplication()
    private val accounts = AccountManager.get(context)
    private val env = Environment.STAGING
    /**
     * A new manager is built on each call, so it reads whatever accounts exist at that moment.
     * FixedEnvironmentSource pins it to STAGING, so only accounts added for env are seen.
     */
    private fun manager() = AriOSAccountManagerImpl(context, AppDispatchers(), EnvironmentAccounts(accounts, FixedEnvironmentSource(env)))

    @Test fun deviceThenUserAccountGiveTheirStates() = runBlocking {
        // expired a day and an hour ago: only the feature with an endless grace period is left
        val deviceToken = jwt("sub" to "dev-1", "name" to "Glasses", "features" to "ari.voice ari.advanced", "tier" to "pro",
            "workspace" to "ws-1", "exp" to epoch(-25 * 3600))
        accounts.addAriAccount(AriOSAccount.DEVICE, env, deviceToken, AriOSAccount.KEY_WORKSPACE_NAME to "Acme")
        val manager = manager()
        val deviceOnly = manager.state.value as AccountState.DeviceOnly
        // The token lists voice and advanced, but after expiry only Voice remains. The tier claim
        // still gives the Pro plan, and the workspace name comes from the account's
        // KEY_WORKSPACE_NAME user data, not from the token.
        assertEquals(setOf<Feature>(Feature.Ari.Voice), deviceOnly.features)
        assertEquals(SubscriptionPlan.Pro, deviceOnly.plan)
        assertEquals(Workspace("ws-1", "Acme"), deviceOnly.workspace)
        assertEquals("Glasses", deviceOnly.deviceAccount.name)
        assertTrue(manager.hasAccount)
        // A device account counts as having an account but not as being logged in; only a user
        // account makes isLoggedIn true.
        assertFalse(manager.isLoggedIn())

        accounts.addAriAccount(AriOSAccount.USER, env, jwt("sub" to "user-7", "name" to "Jane Doe", "email" to "jane@mail.example",
            "features" to "ari.advanced collab.remote_assist ari.user_only", "exp" to epoch(3600)))
        // The user account is added after the manager was built, and the test calls refresh before
        // reading the state again.
        manager.refresh()
        val user = manager.state.value as AccountState.Authenticated
        assertEquals("Jane Doe", user.userAccount.name)
        assertEquals(setOf(Feature.Ari.Advanced, Feature.Ari.UserOnly, Feature.Collaborate.RemoteAssist), user.features)
        // The user token has no tier claim, so the plan falls back to Core, while the workspace
        // still comes from the device account.
        assertEquals(SubscriptionPlan.Core, user.plan)
        assertEquals(Workspace("ws-1", "Acme"), user.workspace)
        assertTrue(manager.featureAvailability(Feature.Ari.Advanced).first())
        assertFalse(manager.has(Feature.Ari.Voice))
        assertEquals("user-7", manager.getClaims()?.sub)
    }

    /**
     * A user account without a device account gives NoAccount, so the device account is the
     * precondition for any other state.
     */
    @Test fun noDeviceAccountMeansNoAccount() {
        accounts.addAriAccount(AriOSAccount.USER, env, jwt("sub" to "user-7", "exp" to epoch(3600)))
        assertEquals(AccountState.NoAccount, manager().state.value)
    }

    @Test fun deviceTokenIsReadUntilItIsAboutToExpire() = runBlocking {
        val valid = jwt("sub" to "dev-1", "exp" to epoch(3600))
        val account = accounts.addAriAccount(AriOSAccount.DEVICE, env, valid)
        val manager = manager()
        assertEquals(valid, manager.awaitDeviceToken())
        assertEquals(valid, manager.getDeviceToken())

        // within the minute's buffer before its expiry the token counts as expired
        accounts.setAuthToken(account, AriOSAccount.TOKEN_TYPE_DEVICE, jwt("sub" to "dev-1", "exp" to epoch(30)))
        assertThrows(DeviceTokenUnavailableException::class.java) { runBlocking { manager.awaitDeviceToken() } }
        // No device account exists for DEV, so the read reports Provisioning rather than
        // Unavailable.
        assertTrue(accounts.readDeviceToken(Environment.DEV) is DeviceTokenRead.Provisioning)
        accounts.setAuthToken(account, AriOSAccount.TOKEN_TYPE_DEVICE, "not a token")
        // An account whose token cannot be parsed reads as Unavailable, unlike a missing account.
        assertTrue(accounts.readDeviceToken(env) is DeviceTokenRead.Unavailable)
    }
}
