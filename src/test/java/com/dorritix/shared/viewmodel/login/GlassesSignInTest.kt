/*
 * Runs the companion login view model against scripted glasses and local account servers. Each
 * test first signs the phone in through the browser flow, then puts glasses in range that offer
 * the login commands and report themselves signed out, and connects to them. The glasses' side of
 * the exchange is played by tell, which sends an encoded LoginState on the listen characteristic,
 * while the commands the phone writes are read back from the peripheral's written list. The
 * connection must be seen before attemptStartLogin is called, and stop clears the servers, the
 * companion and the in-range list after each test.
 */
package com.dorritix.shared.viewmodel.login

import com.dorritix.shared.auth.Auth0TokenRepository
import com.dorritix.shared.blebridge.commands.command.ConfirmLogin
import com.dorritix.shared.blebridge.commands.command.ListenLoginState
import com.dorritix.shared.blebridge.commands.command.ReadIsAuthenticated
import com.dorritix.shared.blebridge.commands.command.StartLogin
import com.dorritix.shared.blebridge.commands.command.commandJson
import com.dorritix.shared.domain.model.login.LoginState
import android.host.GattError
import android.host.StandInAdvertisement
import android.host.StandInPeripheral
import kotlinx.coroutines.runBlocking
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config
import servers.AccountServers
import testing.answer
import testing.connectedToGlassesInRange
import testing.pumping
import testing.startCompanion
import testing.stopCompanion
import testing.waitFor
import testing.withBrowser
import testing.standInGlasses

/** C10: the phone signs the glasses in with its own account, and a commander without login is told apart. */
@RunWith(RobolectricTestRunner::class)
@Config(application = android.app.Application::class)
class GlassesSignInTest {
    private val servers = AccountServers.start()
    private val koin = startCompanion()
    /**
     * Clearing the in-range list keeps the next test from finding these glasses.
     */
    @After fun stop() { servers.close(); stopCompanion(); StandInAdvertisement.inRange.value = emptyList() }


    private fun signedInPhoneAndConnectedGlasses(peripheral: StandInPeripheral.() -> Unit): Pair<CompanionLoginViewModel, StandInPeripheral> {
        // This name and email are what the start payload and the final Success are expected to
        // carry.
        servers.browserUser = AccountServers.User("user-7", "Ada", "ada@example.org")
        pumping { withBrowser { koin.get<Auth0TokenRepository>().authenticate().getOrThrow() } }
        val glasses = standInGlasses("Arc3 Demo", true, StartLogin(), ListenLoginState(), ReadIsAuthenticated(), ConfirmLogin())
        // The glasses answer that they are not signed in, and the caller's setup runs after that
        // so it can add its own write handler.
        val device = (glasses.peripheral as StandInPeripheral).apply { answer(ReadIsAuthenticated(), false); peripheral() }
        StandInAdvertisement.inRange.value = listOf(glasses)
        connectedToGlassesInRange()
        return koin.get<CompanionLoginViewModel>() to device
    }

    /**
     * Encodes the state with the same commandJson the companion decodes with, so the view model
     * receives it as a notification from the glasses.
     */
    private fun StandInPeripheral.tell(state: LoginState) =
        notify(ListenLoginState().uuid, commandJson.encodeToString(LoginState.serializer(), state).encodeToByteArray())

    @Test fun theGlassesAreSignedInWithThePhonesAccount() {
        val (login, glasses) = signedInPhoneAndConnectedGlasses {}
        waitFor("the connection") { login.state.value.isConnected }
        login.attemptStartLogin()
        waitFor("the start") { glasses.written.any { it.first == StartLogin().uuid } }
        // Takes the last StartLogin write in case the phone sent more than one.
        val payload = runBlocking { StartLogin().decode(glasses.written.last { it.first == StartLogin().uuid }.second) }
        assertEquals("Ada" to "ada@example.org", payload.displayName.value to payload.email.value)

        // The state is sent again on every check until the view model shows it, so a notification
        // that arrives before the phone is listening is not lost.
        waitFor("the glasses to ask") { glasses.tell(LoginState.AwaitingCompanionConfirm("Arc3 Demo")) && login.state.value.loginState is LoginState.AwaitingCompanionConfirm }
        login.confirmLogin()
        waitFor("the confirmation") { glasses.written.any { it.first == ConfirmLogin().uuid } }
        // the glasses' challenge is for this phone's sign-in service, so it is shown, not refused
        glasses.tell(LoginState.ChallengeReady("https://${servers.host}/activate?user_code=BCDF-GHJK"))
        waitFor("the challenge") { login.state.value.loginState is LoginState.ChallengeReady }
        // No companion failure is recorded while the challenge is shown.
        assertEquals(null, login.state.value.companionFailure)
        glasses.tell(LoginState.Success(payload.displayName, payload.email))
        // Success carries the name and email that the phone sent in its start payload.
        waitFor("the glasses signed in") { login.state.value.deviceSignedIn }
        // Called by hand, since no owner clears the view model in this test.
        login.onCleared()
    }

    /** A manual start on glasses whose commander answers each start with the GATT [status]; also gives how many starts it got. */
    private fun startAnsweredWith(status: Int): Pair<CompanionLoginViewModel, java.util.concurrent.atomic.AtomicInteger> {
        val starts = java.util.concurrent.atomic.AtomicInteger()
        val (login, _) = signedInPhoneAndConnectedGlasses {
            // Every StartLogin write is counted and then fails with the given GATT status; writes
            // to other commands still succeed.
            onWrite = { uuid, _ -> if (uuid == StartLogin().uuid) { starts.incrementAndGet(); throw GattError(status) } }
        }
        waitFor("the connection") { login.state.value.isConnected }
        login.attemptStartLogin()
        return login to starts
    }

    @Test fun glassesWithoutALoginHandlerAreNotAskedAgain() {
        // the commander answers the start with HandlerNotFound
        val (login, starts) = startAnsweredWith(21)
        waitFor("the failure") { login.state.value.companionFailure != null }
        assertEquals(CompanionLoginFailure.NotSupported, login.state.value.companionFailure)
        // Only one start reached the glasses, so this answer is not retried.
        assertEquals(1, starts.get())
        login.onCleared()
    }

    @Test fun startsThatKeepTimingOutFailWithoutCallingTheGlassesUnsupported() {
        // the commander answers each start with Timeout, a retryable error
        val (login, starts) = startAnsweredWith(27)
        waitFor("the failure") { login.state.value.loginState is LoginState.Failed }
        // Repeated timeouts end in Failed without being reported as NotSupported.
        assertEquals(null, login.state.value.companionFailure)
        // The start is sent twice in all: the first attempt and one retry.
        assertEquals(2, starts.get())
        login.onCleared()
    }
}
