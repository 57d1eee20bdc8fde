/*
 * Drives the two binder surfaces that other apps use. The first is the account authenticator,
 * which hands out the device token, answers hasFeatures and points to the login when no token is
 * cached. The second is the account-state bridge, which exposes the current state as JSON and
 * pushes each change to its registered listeners. Both services are built with Robolectric and
 * bound in-process, so each call returns before the next assertion. AccountBridgeParser.decode
 * turns the bridge's JSON back into AccountState.
 */
package com.sylera.account.service

import android.Manifest
import android.accounts.AccountManager
import android.accounts.IAccountAuthenticator
import android.accounts.IAccountAuthenticatorResponse
import android.content.ComponentName
import android.content.Intent
import android.os.Bundle
import com.sylera.account.AriOSAccount
import com.sylera.account.AriOSAccountManager
import com.sylera.account.bridge.AccountBridgeParser
import com.sylera.account.bridge.IAccountStateBridge
import com.sylera.account.bridge.IAccountStateListener
import com.sylera.account.model.AccountState
import com.sylera.account.service.account.DeviceAuthenticatorService
import com.sylera.account.service.bridge.AccountStateBridgeService
import com.sylera.account.service.environment.EnvironmentRegistry
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.koin.core.context.GlobalContext
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import testing.addAriAccount
import testing.epoch
import testing.jwt
import testing.pumping
import java.util.concurrent.CopyOnWriteArrayList

/** A9 (tokens for other apps) and A10 (account-state bridge); A11 is in EnvironmentClientTest. */
@RunWith(RobolectricTestRunner::class)
class BridgesTest {
    private val app = RuntimeEnvironment.getApplication()
    private val accounts = AccountManager.get(app)
    /**
     * The getter reads the registry on every access, so it follows the active environment and
     * needs Koin to have been started by the application.
     */
    private val env get() = GlobalContext.get().get<EnvironmentRegistry>().active.value

    @Test fun otherAppsGetTokensAndFeatureChecksFromTheAuthenticator() {
        // The ACCOUNT_MANAGER permission is granted to the app before the authenticator is bound.
        shadowOf(app).grantPermissions(Manifest.permission.ACCOUNT_MANAGER)
        val token = jwt("sub" to "dev-1", "features" to "ari.voice", "exp" to epoch(3600))
        val account = accounts.addAriAccount(AriOSAccount.DEVICE, env, token)
        accounts.setUserData(account, "entitlements", "ari.voice collab.remote_assist")
        val binder = Robolectric.buildService(DeviceAuthenticatorService::class.java).create().get().onBind(Intent())
        val authenticator = IAccountAuthenticator.Stub.asInterface(binder)
        // Each callback appends its Bundle, so results.last() holds the answer to the call just
        // made.
        val results = mutableListOf<Bundle>()
        val response = object : IAccountAuthenticatorResponse.Stub() {
            override fun onResult(value: Bundle) { results += value }
            override fun onRequestContinued() = Unit
            // Any error reported by the authenticator throws and fails the test.
            override fun onError(errorCode: Int, errorMessage: String?) = error(errorMessage ?: "$errorCode")
        }
        authenticator.getAuthToken(response, account, AriOSAccount.TOKEN_TYPE_DEVICE, Bundle())
        assertEquals(token, results.last().getString(AccountManager.KEY_AUTHTOKEN))
        authenticator.hasFeatures(response, account, arrayOf("ari.voice", "collab.remote_assist"))
        assertTrue(results.last().getBoolean(AccountManager.KEY_BOOLEAN_RESULT))
        authenticator.hasFeatures(response, account, arrayOf("ari.voice", "ari.advanced"))
        // Both requested features must be present, and ari.advanced is missing, so the result is
        // false.
        assertEquals(false, results.last().getBoolean(AccountManager.KEY_BOOLEAN_RESULT))
        // without a token the caller is sent to the login
        accounts.invalidateAuthToken(AriOSAccount.DEVICE, token)
        authenticator.getAuthToken(response, account, AriOSAccount.TOKEN_TYPE_DEVICE, Bundle())
        val login = results.last().getParcelable(AccountManager.KEY_INTENT, Intent::class.java)!!
        // With no cached token, the result carries a KEY_INTENT for LoginActivity instead of
        // KEY_AUTHTOKEN.
        assertEquals("com.sylera.account.service.login.LoginActivity", login.component?.className)
    }

    @Test fun theBridgePublishesTheAccountStateToListeners() {
        // only apps that hold the permission may bind it
        assertEquals("com.sylera.account.service.permission.READ_ACCOUNT_STATE",
            app.packageManager.getServiceInfo(ComponentName(app, AccountStateBridgeService::class.java), 0).permission)
        val bridge = IAccountStateBridge.Stub.asInterface(
            Robolectric.buildService(AccountStateBridgeService::class.java).create().get().onBind(Intent()))
        // No device account exists yet, so the bridge's snapshot decodes to NoAccount.
        assertEquals(AccountState.NoAccount, AccountBridgeParser.decode(bridge.stateJson))
        // Listener calls may arrive on another thread while the test polls, hence a copy-on-write
        // list.
        val heard = CopyOnWriteArrayList<AccountState>()
        bridge.registerListener(object : IAccountStateListener.Stub() {
            override fun onState(stateJson: String) { heard += AccountBridgeParser.decode(stateJson) }
        })
        accounts.addAriAccount(AriOSAccount.DEVICE, env, jwt("sub" to "dev-1", "name" to "Glasses", "features" to "ari.voice", "exp" to epoch(3600)))
        // The loop polls with no upper bound, so it only ends once a DeviceOnly state has been
        // pushed to the listener.
        val state = pumping {
            GlobalContext.get().get<AriOSAccountManager>().refresh()
            while (heard.none { it is AccountState.DeviceOnly }) Thread.sleep(20)
            heard.last() as AccountState.DeviceOnly
        }
        assertEquals("Glasses", state.deviceAccount.name)
        // The bridge's snapshot equals the last state pushed to listeners.
        assertEquals(state, AccountBridgeParser.decode(bridge.stateJson))
    }
}
