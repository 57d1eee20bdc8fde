/*
 * Covers a login that the companion phone starts through the login bridge and the wearer confirms
 * on the glasses. The test provisions the device account, then binds the bridge behind a
 * remote-looking binder so every call is marshalled. Once the network is validated, it registers a
 * listener that decodes each pushed LoginState. The phone then starts the login, the test confirms
 * it in LoginConfirmActivity, and the fake server approves the challenge code. The test waits for
 * Success and checks that a user account was stored.
 */
package com.sylera.account.service

import android.accounts.AccountManager
import android.content.Intent
import android.os.Binder
import android.os.IInterface
import android.os.Parcel
import com.dorritix.deviceagent.IoTModule
import com.dorritix.shared.blebridge.commands.command.commandJson
import com.dorritix.shared.domain.model.Redacted
import com.dorritix.shared.domain.model.login.LoginState
import com.sylera.account.AriOSAccount
import com.sylera.account.service.account.DeviceAccountProvisioner
import com.sylera.account.service.login.companion.CompanionConnectionEvent
import com.sylera.account.service.login.companion.ILoginBridge
import com.sylera.account.service.login.companion.ILoginStateListener
import com.sylera.account.service.login.companion.StartLoginPayloadParcel
import com.sylera.account.service.login.companion.bridge.LoginBridgeService
import com.sylera.account.service.login.companion.ui.LoginConfirmActivity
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
import testing.click
import testing.idleMain
import testing.networkValidated
import testing.pumping
import testing.waitFor
import java.util.concurrent.CopyOnWriteArrayList

/** A5: a login that the companion phone starts through the login bridge, confirmed on the glasses. */
@RunWith(RobolectricTestRunner::class)
class CompanionLoginTest {
    private val app = RuntimeEnvironment.getApplication()
    private val servers = AccountServers.start()

    @After fun stop() = servers.close()

    /**
     * Polls for up to 500 rounds of 20 ms, about ten seconds. If no state ever matches, first
     * throws NoSuchElementException and the test fails.
     */
    private fun waitForState(states: List<LoginState>, done: (LoginState) -> Boolean): LoginState {
        repeat(500) { if (states.none(done)) { idleMain(); Thread.sleep(20) } }
        return states.first(done)
    }

    @Test fun thePhoneStartsTheLoginAndTheGlassesConfirmIt() {
        IoTModule.install(app)
        // The device account must exist before a login can start, so it is provisioned first.
        pumping { GlobalContext.get().get<DeviceAccountProvisioner>().ensureDeviceAccount() }
        val service = Robolectric.buildService(LoginBridgeService::class.java).create().get().onBind(Intent())!!
        // as the phone app's binding sees it: a remote binder, each call marshalled through a Parcel
        val bridge = ILoginBridge.Stub.asInterface(object : Binder() {
            // Returning null makes asInterface build a proxy instead of using the local stub, so
            // arguments go through Parcels as they would across processes.
            override fun queryLocalInterface(descriptor: String): IInterface? = null
            override fun onTransact(code: Int, data: Parcel, reply: Parcel?, flags: Int) = service.transact(code, data, reply, flags)
        })
        repeat(5) { idleMain(); Thread.sleep(20) }
        networkValidated()
        val states = CopyOnWriteArrayList<LoginState>()
        val connections = CopyOnWriteArrayList<Int>()
        bridge.registerListener(object : ILoginStateListener.Stub() {
            override fun onState(stateJson: String) { states += commandJson.decodeFromString(LoginState.serializer(), stateJson) }
            override fun onCompanionConnectionChanged(event: CompanionConnectionEvent) { connections += event.state }
        })
        bridge.setCompanionConnection(CompanionConnectionEvent(1))
        bridge.startFromCompanion(StartLoginPayloadParcel(Redacted("Jane Doe"), Redacted("jane@mail.example")))
        assertTrue(waitForState(states) { it is LoginState.AwaitingDeviceConfirm } is LoginState.AwaitingDeviceConfirm)

        // The bridge is expected to launch the confirmation activity by itself, so the test takes
        // the next started intent.
        val confirm = shadowOf(app).nextStartedActivity
        assertEquals(LoginConfirmActivity::class.java.name, confirm.component?.className)
        val activity = Robolectric.buildActivity(LoginConfirmActivity::class.java, confirm).setup().get()
        assertTrue(activity.waitFor("Jane Doe (jane@mail.example) wants to log in.").contains("Log in on these glasses?"))
        activity.window.decorView.click("Yes")

        val challenge = waitForState(states) { it is LoginState.ChallengeReady } as LoginState.ChallengeReady
        // The user code is the query value after user_code= in the login URL, and the test
        // approves it on the fake server.
        val userCode = challenge.deviceCodeLoginUrlWithCode.substringAfter("user_code=")
        servers.approve(userCode, AccountServers.User("auth0|jane", "Jane Doe", "jane@mail.example"))
        val success = waitForState(states) { it is LoginState.Success } as LoginState.Success
        assertEquals("Jane Doe", success.displayName?.value)
        // Exactly one user account must exist after Success, so the login stores a single account.
        assertEquals(1, AccountManager.get(app).getAccountsByType(AriOSAccount.USER).size)
        assertTrue(1 in connections)
    }
}
