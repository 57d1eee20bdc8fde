@file:Suppress("INVISIBLE_MEMBER", "INVISIBLE_REFERENCE")

package com.sylera.account.service.login.companion.bridge

import android.app.Service
import android.content.Intent
import android.os.IBinder
import android.os.RemoteCallbackList
import android.os.RemoteException
import com.sylera.account.service.login.companion.CompanionConnectionEvent
import com.sylera.account.service.login.companion.ILoginBridge
import com.sylera.account.service.login.companion.ILoginStateListener
import com.sylera.account.service.login.companion.LoginCoordinator
import com.sylera.account.service.login.companion.StartLoginPayloadParcel
import com.diamondedge.logging.KmLogging
import com.diamondedge.logging.logging
import com.dorritix.coroutines.AppDispatchers
import com.dorritix.shared.blebridge.commands.command.commandJson
import com.dorritix.shared.domain.model.login.LoginState
import com.dorritix.shared.domain.model.login.StartLoginPayload
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.cancel
import kotlinx.coroutines.flow.launchIn
import kotlinx.coroutines.flow.onEach
import kotlinx.coroutines.launch
import org.koin.android.ext.android.inject

/**
 * Bound service that exposes [com.sylera.account.service.login.companion.ILoginBridge] to companion-app
 * callers over Android binder IPC.
 *
 * Wiring:
 *  - Inject [LoginCoordinator]; forward all incoming binder calls directly to it.
 *  - Collect [LoginCoordinator.state] and the companion-connection flag in the service scope
 *    and push each value to all registered [ILoginStateListener] callbacks using
 *    [RemoteCallbackList].
 *
 * Housekeeping: the scope is cancelled and [RemoteCallbackList.kill] is called in [onDestroy].
 */
class LoginBridgeService : Service() {

    private val log = logging()
    private val coordinator: LoginCoordinator by inject()
    private val dispatchers: AppDispatchers by inject()

    /**
     * Thread-safe list of registered remote listeners. [RemoteCallbackList] handles its own
     * use of [android.os.IBinder] death-recipient registration internally.
     */
    private val listeners = RemoteCallbackList<ILoginStateListener>()

    /**
     * Scope for launching coordinator calls from binder threads and collecting coordinator
     * flows. Tied to the service lifecycle; cancelled in [onDestroy].
     */
    private val scope = CoroutineScope(SupervisorJob() + dispatchers.default)

    private val binder = object : ILoginBridge.Stub() {

        // The parcel is copied field by field into the domain payload; fields not listed here are
        // not forwarded.
        override fun startFromCompanion(payload: StartLoginPayloadParcel) {
            // launch is used so the binder call returns immediately;
            // the coordinator call can suspend without blocking the binder thread.
            scope.launch {
                coordinator.startFromCompanion(
                    StartLoginPayload(
                        displayName = payload.displayName,
                        email = payload.email,
                    ),
                )
            }
        }

        override fun confirmFromCompanion() {
            // Launched calls may run in any order relative to each other, since each binder call
            // gets its own coroutine on the default dispatcher.
            scope.launch {
                coordinator.confirmFromCompanion()
            }
        }

        override fun cancel() {
            scope.launch {
                coordinator.cancel()
            }
        }

        // This call is synchronous, unlike the other commands, so the flag is updated before the
        // binder call returns.
        override fun setCompanionConnection(event: CompanionConnectionEvent) {
            // Only state 1 counts as connected; any other value, including unknown ones, is
            // treated as disconnected.
            coordinator.setCompanionConnected(event.state == 1) // state 1 means connected
        }

        override fun registerListener(listener: ILoginStateListener) {
            listeners.register(listener)
            // Replay both the current login state and the current companion-connection flag so
            // the companion sees a consistent snapshot before any subsequent push-diff fires.
            // A RemoteException here means the listener could not be reached right after
            // registration; unregister it rather than leaving it in the list.
            try {
                // The replay runs on the binder thread that called registerListener, so a flow
                // emission broadcast at the same moment can reach this listener before or after
                // the snapshot.
                listener.onState(encode(coordinator.state.value))
                listener.onCompanionConnectionChanged(
                    CompanionConnectionEvent.from(coordinator.isCompanionConnected.value)
                )
            } catch (e: RemoteException) {
                if (KmLogging.isLoggingWarning) {
                    log.warnApi(log.tagName, "Initial replay to new listener failed — unregistering", e)
                }
                // Unregistering here leaves the list without a callback this service could not
                // reach.
                listeners.unregister(listener)
            }
        }

        override fun unregisterListener(listener: ILoginStateListener) {
            listeners.unregister(listener)
        }
    }

    override fun onCreate() {
        super.onCreate()
        // Subscribe from this service's scope so the broadcast continues for the full
        // service lifetime.
        coordinator.state
            .onEach { state -> broadcastState(state) }
            .launchIn(scope)

        // Push companion-connection changes to registered listeners, symmetric with
        // broadcastState above.
        coordinator.isCompanionConnected
            .onEach { connected -> broadcastConnected(connected) }
            .launchIn(scope)
    }

    override fun onBind(intent: Intent?): IBinder = binder

    override fun onDestroy() {
        // Cancelling first stops both collectors, so no broadcast starts after the callback list
        // is killed below.
        scope.cancel()
        // Kill the callback list so no binder references survive past service teardown.
        listeners.kill()
        super.onDestroy()
    }

    /**
     * Broadcasts [state] to all registered [ILoginStateListener] callbacks.
     * Dead binder callbacks are dropped automatically by [RemoteCallbackList].
     * A [RemoteException] thrown by any single callback is caught and logged so it does not
     * prevent delivery to the remaining listeners.
     */
    private fun broadcastState(state: LoginState) {
        // Encoding once per emission means every listener receives the same string.
        val json = encode(state)
        broadcast { it.onState(json) }
    }

    /**
     * Broadcasts a connection event to all registered [ILoginStateListener] callbacks.
     */
    private fun broadcastConnected(connected: Boolean) {
        // The event is built once and shared by every listener in this broadcast.
        val event = CompanionConnectionEvent.from(connected)
        broadcast { it.onCompanionConnectionChanged(event) }
    }

    /**
     * Invokes [call] on every registered listener, isolating per-listener [RemoteException]s.
     *
     * If any listener throws, remaining listeners still receive the update.
     *
     * [RemoteCallbackList.finishBroadcast] is guaranteed to run by the outer try/finally once
     * the broadcast has begun, even if [call] throws something other than [RemoteException].
     */
    private inline fun broadcast(crossinline call: (ILoginStateListener) -> Unit) {
        // beginBroadcast and finishBroadcast must pair; a nested beginBroadcast before
        // finishBroadcast throws IllegalStateException, so broadcasts from the two collectors
        // are serialised on the callback list's monitor.
        synchronized(listeners) {
            val n = listeners.beginBroadcast()
            @Suppress("TooGenericExceptionCaught")
            try {
                // If n is zero the loop body never runs, but finishBroadcast still has to be called.
                for (i in 0 until n) {
                    try {
                        // Items are addressed by index within the begin/finish window only; indices
                        // are not valid outside it.
                        call(listeners.getBroadcastItem(i))
                    } catch (e: RemoteException) {
                        if (KmLogging.isLoggingWarning) {
                            log.warnApi(log.tagName, "Listener broadcast failed for index $i", e)
                        }
                    }
                }
            } finally {
                listeners.finishBroadcast()
            }
        }
    }

    /**
     * Serialises [state] to the standard command JSON. The JSON string is what goes over IPC.
     */
    @Suppress("UseKtx")
    private fun encode(state: LoginState): String =
        commandJson.encodeToString(LoginState.serializer(), state)
}
