/*
 * Runs a screen-mirroring connection as a state machine kept in the view model's state.
 * initializeSocketWithServer moves to Connecting, and a collector reacts to each state: it builds
 * a ScrcpySession and moves to Connected or Error, then waits for the session to end and moves to
 * Closed. collectLatest cancels the previous handler on every state change, so handlers check for
 * cancellation before writing. A second collector closes a connected session once the link
 * disappears.
 */
package com.dorritix.shared.screenshare.ui

import com.diamondedge.logging.logging
import com.dorritix.coroutines.AppDispatchers
import com.dorritix.shared.domain.link.LinkRepository
import com.dorritix.shared.domain.model.p2p.P2pConnectionType
import com.dorritix.shared.screenshare.ScrcpySession
import com.dorritix.shared.screenshare.ScrcpySessionCommands
import com.dorritix.shared.screenshare.model.ControlEvent
import com.dorritix.shared.viewmodel.KmpViewModel
import java.io.Closeable
import java.util.concurrent.CancellationException
import kotlin.coroutines.coroutineContext
import kotlinx.coroutines.ensureActive
import kotlinx.coroutines.flow.collectLatest
import kotlinx.coroutines.launch

abstract class ScrcpyScreenViewModel(
    private val appDispatchers: AppDispatchers,
    private val linkRepo: LinkRepository,
    ) : KmpViewModel<ScrcpyScreenState>(ScrcpyScreenState.Idle) {

    companion object {
        private val log = logging()
    }

    init {
        viewModelScope.launch {
            // collectLatest cancels the running handler coroutine as soon as a newer state is
            // emitted.
            state.collectLatest {
                log.d { "ScrcpyScreenState: $it" }
                when (it) {
                    is ScrcpyScreenState.Connecting -> onConnecting(it)
                    is ScrcpyScreenState.Connected -> onConnected(it)
                    is ScrcpyScreenState.EstablishingP2pConnection, is ScrcpyScreenState.Idle, is ScrcpyScreenState.Error, ScrcpyScreenState.Closed -> Unit
                }
            }
        }
        viewModelScope.launch {
            // Drop an open session once the link goes away
            linkRepo.link.collectLatest { link ->
                if (link == null) {
                    // Acts only while Connected; in any other state, losing the link leaves the
                    // state unchanged.
                    connectedStateGuard {
                        closeConnection()
                    }
                }
            }
        }
    }

    /**
     * Null whenever the state is not Connected, so the send methods then drop their events
     * silently.
     */
    private val commands: ScrcpySessionCommands?
        get() = (currentState as? ScrcpyScreenState.Connected)?.scrcpySession

    private suspend fun onConnecting(state: ScrcpyScreenState.Connecting) {
        val serverAdr = state.address
        val session: ScrcpySession
        try {
            session = ScrcpySession(serverAdr, appDispatchers, viewModelScope)
        } catch (e: Throwable) {
            // If a newer state cancelled this handler, this throws instead of letting the Error
            // below replace that newer state.
            coroutineContext.ensureActive()
            log.e(e) { "Unable to connect to $serverAdr" }
            currentState = ScrcpyScreenState.Error(e.toScrcpyError())
            return
        }

        currentState = ScrcpyScreenState.Connected(serverAdr, state.connectionType, session)
    }

    private suspend fun onConnected(state: ScrcpyScreenState.Connected) {
        state.scrcpySession.awaitClosed()
        // Skips writing Closed if a newer state, such as Idle from resetState, already cancelled
        // this handler.
        coroutineContext.ensureActive()
        currentState = ScrcpyScreenState.Closed
    }

    protected fun connectedStateGuard(block: (ScrcpyScreenState.Connected) -> Unit) {
        (currentState as? ScrcpyScreenState.Connected)?.let(block)
    }

    /**
     * Closes the current state only if it implements Closeable, then sets Closed whatever the
     * previous state was.
     */
    open fun closeConnection() {
        (currentState as? Closeable)?.close()
        currentState = ScrcpyScreenState.Closed
    }

    fun resetState() {
        currentState = ScrcpyScreenState.Idle
    }

    fun initializeSocketWithServer(serverAdr: String, connectionType: P2pConnectionType) {
        currentState = ScrcpyScreenState.Connecting(serverAdr, connectionType)
    }

    fun sendMotionEvent(touchEvent: ControlEvent.TouchEvent) {
        // commands is read inside the launched coroutine, so the state when it runs, not when
        // called, decides whether the event is sent.
        viewModelScope.launch {
            commands?.send(touchEvent)
        }
    }

    fun sendKeyEvent(keyCode: Int) {
        viewModelScope.launch {
            commands?.send(ControlEvent.KeycodeEvent(keyCode))
        }
    }

    fun sendString(value: String) {
        viewModelScope.launch {
            commands?.send(ControlEvent.StringEvent(value))
        }
    }

    /**
     * Releases the current state, if Closeable, before the base cleanup runs.
     */
    override fun onCleared() {
        (currentState as? Closeable)?.close()
        super.onCleared()
    }

    // A corrupted connection surfaces as the cause of a cancellation and is worth retrying automatically
    private fun Throwable.toScrcpyError(): ScrcpyScreenError =
        if ((this as? CancellationException)?.cause is ScrcpySession.Error.CorruptedConnection) {
            ScrcpyScreenError.SESSION_FAILED_SHOULD_RETRY_AUTOMATICALLY
        } else {
            // Any other throwable lands here, including a CancellationException whose cause is
            // something else.
            ScrcpyScreenError.SESSION_FAILED_SHOULD_RETRY_MANUALLY
        }
}
