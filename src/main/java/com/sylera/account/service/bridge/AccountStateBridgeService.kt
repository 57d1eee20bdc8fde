package com.sylera.account.service.bridge

import android.app.Service
import android.content.Intent
import android.os.IBinder
import android.os.RemoteCallbackList
import com.sylera.account.AriOSAccountManager
import com.sylera.account.bridge.AccountBridgeParser
import com.sylera.account.bridge.IAccountStateBridge
import com.sylera.account.bridge.IAccountStateListener
import com.diamondedge.logging.logging
import com.dorritix.coroutines.AppDispatchers
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.cancel
import kotlinx.coroutines.flow.distinctUntilChanged
import kotlinx.coroutines.flow.launchIn
import kotlinx.coroutines.flow.map
import kotlinx.coroutines.flow.onEach
import org.koin.android.ext.android.inject

/**
 * Cross-process exporter for account state.
 *
 * Exposes the account state as JSON over binder and pushes every change to registered
 * [IAccountStateListener]s.
 */
class AccountStateBridgeService : Service() {

    companion object {
        private val log = logging()
    }

    private val accountManager by inject<AriOSAccountManager>()
    private val dispatchers by inject<AppDispatchers>()
    /**
     * SupervisorJob keeps one failed child coroutine from cancelling the scope. Reading
     * dispatchers.default here resolves the injected dispatchers while the service object is
     * constructed, before onCreate runs.
     */
    private val scope = CoroutineScope(SupervisorJob() + dispatchers.default)
    /**
     * RemoteCallbackList keys each listener by its binder, so registering the same listener twice
     * keeps one entry, and it drops listeners whose process dies.
     */
    private val listeners = RemoteCallbackList<IAccountStateListener>()

    private val binder = object : IAccountStateBridge.Stub() {
        // Encodes the current state on each call, on the caller's binder thread, independently of
        // the change stream set up in onCreate.
        override fun getStateJson(): String =
            AccountBridgeParser.encode(accountManager.state.value)

        override fun registerListener(listener: IAccountStateListener?) {
            // A null listener from a remote caller is ignored rather than rejected.
            listener?.let { listeners.register(it) }
        }

        override fun unregisterListener(listener: IAccountStateListener?) {
            listener?.let { listeners.unregister(it) }
        }
    }

    /**
     * distinctUntilChanged compares the encoded JSON strings, so state changes that serialize
     * identically send no broadcast.
     */
    override fun onCreate() {
        super.onCreate()
        // Republish the serialized account state to listeners whenever it changes.
        accountManager.state
            .map(AccountBridgeParser::encode)
            .distinctUntilChanged()
            .onEach { payload -> broadcast(payload) }
            .launchIn(scope)
    }

    override fun onBind(intent: Intent?): IBinder = binder

    /** Fan the latest serialized [payload] out to every registered listener. */
    private fun broadcast(payload: String) {
        // beginBroadcast returns a snapshot count of listeners and must always be paired with
        // finishBroadcast, which the finally block guarantees even if logging throws.
        val count = listeners.beginBroadcast()
        try {
            for (i in 0 until count) {
                try {
                    listeners.getBroadcastItem(i).onState(payload)
                } catch (t: Throwable) {
                    // A failing listener is skipped so the rest still receive the update.
                    log.warn(t) { "Dropping account state listener that went away" }
                }
            }
        } finally {
            listeners.finishBroadcast()
        }
    }

    override fun onDestroy() {
        log.d { "Service is being destroyed" }
        // The scope is cancelled before kill so no broadcast starts on a killed list; kill also
        // unregisters all listeners and refuses later registrations.
        scope.cancel()
        listeners.kill()
        super.onDestroy()
    }
}
