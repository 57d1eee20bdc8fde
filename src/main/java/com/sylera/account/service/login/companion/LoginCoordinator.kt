/*
 * Runs one login at a time and publishes its progress as a single LoginState flow, starting either
 * from a companion payload or from the device itself. Public entry points take the mutex and check
 * the current state before changing it. Waiting for the network, creating the pairing code and
 * mapping DeviceCodeManager states onto LoginState all run in flowJob on the coordinator's own
 * scope. On the device-started path, the challenge URL is held back until confirmFromCompanion
 * completes the gate. Every terminal outcome goes through emitTerminal, which resets the
 * device-code manager, cancels flowJob and returns to Idle after TERMINAL_LINGER.
 */
package com.sylera.account.service.login.companion

import android.os.Build
import com.sylera.account.model.JwtParser
import com.sylera.account.service.account.UserAccountWriter
import com.sylera.account.service.login.DenyReasonParser
import com.sylera.account.service.login.DeviceCodeManager
import com.sylera.account.service.login.DeviceCodeState
import com.sylera.account.service.login.PairingCodeManager
import com.sylera.account.service.login.companion.connectivity.GetConnectedLauncher
import com.sylera.account.service.login.companion.ui.ConfirmLauncher
import com.sylera.account.service.token.TokenRefreshScheduler
import com.diamondedge.logging.KmLog
import com.diamondedge.logging.logging
import com.dorritix.coroutines.AppDispatchers
import com.dorritix.networking.NetworkManager
import com.dorritix.shared.domain.model.login.FailReason
import com.dorritix.shared.domain.model.login.LoginState
import com.dorritix.shared.domain.model.login.StartLoginPayload
import java.util.concurrent.CancellationException
import kotlin.time.Duration.Companion.minutes
import kotlin.time.Duration.Companion.seconds
import kotlinx.coroutines.CompletableDeferred
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.Job
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.launch
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock
import org.koin.core.annotation.Single

/**
 * Thin orchestrator over [DeviceCodeManager] that merges four inputs
 * (companion intent, AR confirmation, connectivity, device-code outcome) into a
 * single [LoginState] stream.
 */
@Single
class LoginCoordinator(
    private val deviceCodeManager: DeviceCodeManager,
    private val pairingCodeManager: PairingCodeManager,
    private val userAccountWriter: UserAccountWriter,
    private val networkManager: NetworkManager,
    private val getConnectedLauncher: GetConnectedLauncher,
    private val confirmLauncher: ConfirmLauncher,
    private val dispatchers: AppDispatchers,
    private val tokenRefreshScheduler: TokenRefreshScheduler,
    private val deviceNameProvider: () -> String = { Build.MODEL },
) {
    // SupervisorJob keeps one failed child, such as a flow job or a linger timer, from cancelling
    // the scope and its other children.
    private val scope = CoroutineScope(SupervisorJob() + dispatchers.default)

    // Only Idle lets startFromCompanion or startFromDevice proceed, so a finished login blocks a
    // new one until emitTerminal's timer puts Idle back.
    private val _state = MutableStateFlow<LoginState>(LoginState.Idle)
    val state: StateFlow<LoginState> = _state.asStateFlow()

    private val _isCompanionConnected = MutableStateFlow(false)
    val isCompanionConnected: StateFlow<Boolean> = _isCompanionConnected.asStateFlow()

    // Holds the coroutine running the current flow; it is replaced on each start or confirm and
    // cleared by cancel and emitTerminal.
    private var flowJob: Job? =
        null

    // Each startFromDevice reassigns this; handleActive waits on it until
    // confirmFromCompanion completes it.
    @Volatile
    private var companionConfirmGate = CompletableDeferred<Unit>()

    // Serialises the public transitions. The flow coroutine and emitTerminal write _state without
    // taking it.
    private val mutex = Mutex()

    /** Shows the device confirm prompt with the companion's identity. */
    suspend fun startFromCompanion(payload: StartLoginPayload) = mutex.withLock {
        if (_state.value !is LoginState.Idle) {
            log.warn {
                "startFromCompanion ignored — state=${_state.value::class.simpleName}"
            }
            return@withLock
        }
        log.info { "Companion-initiated login starting" }
        // No coroutine is launched on this path. The state then waits in AwaitingDeviceConfirm
        // until confirmDevicePrompt starts the device code.
        flowJob?.cancel(); flowJob = null
        deviceCodeManager.reset()

        _state.value = LoginState.AwaitingDeviceConfirm(
            displayName = payload.displayName,
            email = payload.email,
        )
        confirmLauncher.launch()
    }

    /** Starts the device-code flow after a connectivity check and the companion's confirmation. */
    suspend fun startFromDevice(): Boolean = mutex.withLock {
        // Start in a coroutine and return immediately,
        // so the caller doesn't have to wait for the scope job.
        if (_state.value !is LoginState.Idle) {
            log.warn {
                "startFromDevice ignored — state=${_state.value::class.simpleName}"
            }
            return@withLock false
        }
        log.info { "Device-initiated login starting" }

        flowJob?.cancel()
        deviceCodeManager.reset()
        // A CompletableDeferred completes only once, so each run gets a fresh gate and a
        // confirmation from an earlier run cannot release this one.
        companionConfirmGate = CompletableDeferred()

        // Returns true as soon as the job is launched, before connectivity or the pairing code is
        // known.
        flowJob = scope.launch {
            ensureOnlineOrWait()
            // Set only after connectivity is restored, so confirmFromCompanion is refused while
            // the state is still NoInternet. Because the state is AwaitingCompanionConfirm when
            // the device code starts, handleActive waits on the gate.
            _state.value = LoginState.AwaitingCompanionConfirm(deviceNameProvider())
            startDeviceCodeChallenge(this)
        }
        true
    }

    /** AR-user clicked OK on [LoginState.AwaitingDeviceConfirm]. */
    suspend fun confirmDevicePrompt() = mutex.withLock {
        if (_state.value !is LoginState.AwaitingDeviceConfirm) {
            log.warn {
                "confirmDevicePrompt ignored — state=${_state.value::class.simpleName}"
            }
            return@withLock
        }
        log.info { "AR-user confirmed" }
        // Connectivity check is mandatory here too; the device code starts right after.
        flowJob?.cancel()
        // The state stays AwaitingDeviceConfirm, or becomes NoInternet, so handleActive does not
        // wait on the gate on this path. A repeated confirm before the state changes cancels this
        // job and relaunches it.
        flowJob = scope.launch {
            ensureOnlineOrWait()
            startDeviceCodeChallenge(this)
        }
    }

    /** Companion user confirmed the device-initiated login on the phone. */
    suspend fun confirmFromCompanion() = mutex.withLock {
        if (_state.value !is LoginState.AwaitingCompanionConfirm) {
            log.warn {
                "confirmFromCompanion ignored — state=${_state.value::class.simpleName}"
            }
            return@withLock
        }
        log.info { "Phone-user confirmed the device-initiated login" }
        // The state stays AwaitingCompanionConfirm until handleActive writes ChallengeReady, so a
        // repeat call reaches complete again and returns false. A gate completed before Active
        // arrives lets await return at once.
        companionConfirmGate.complete(Unit)
    }

    /** Cancels any in-flight login, ending it as [FailReason.Cancelled] (no-op on terminals). */
    suspend fun cancel() = mutex.withLock {
        // Idle counts as terminal here. NoInternet, both awaiting states, ChallengeReady and
        // InProgress are cancelled.
        when (_state.value) {
            is LoginState.Idle, is LoginState.Success,
            is LoginState.Failed, is LoginState.TimedOut -> {
                log.debug {
                    "cancel() ignored — already terminal (${_state.value::class.simpleName})"
                }
                return@withLock
            }
            else -> Unit
        }
        log.info { "Cancelling login (state=${_state.value::class.simpleName})" }
        flowJob?.cancel(); flowJob = null
        // flowJob is already null here, so emitTerminal only resets the manager, writes Failed and
        // starts the linger timer.
        emitTerminal(LoginState.Failed(FailReason.Cancelled))
    }

    fun setCompanionConnected(connected: Boolean) {
        _isCompanionConnected.value = connected
    }

    // — Internals —

    // Suspends until online. No-op if already online.
    private suspend fun ensureOnlineOrWait() {
        // Fast path: the current value is read, so an online device never sees NoInternet.
        if (networkManager.isConnectedToInternet.value) return

        log.warn { "Device offline — opening Get connected" }
        // This replaces AwaitingDeviceConfirm on the companion path, after which
        // confirmDevicePrompt is refused until the flow moves on.
        _state.value = LoginState.NoInternet
        getConnectedLauncher.launch()

        // Suspends until connectivity reports true.
        networkManager.isConnectedToInternet.first { it }

        log.debug { "Back online — resuming" }
    }

    // Only called from paths that have already verified online.
    private suspend fun startDeviceCodeChallenge(flowScope: CoroutineScope) {
        // Cancellation is rethrown so that cancelling flowJob ends the coroutine instead of being
        // reported as Failed(Unknown).
        val pairingCode = try {
            pairingCodeManager.createPairingCode()
        } catch (e: CancellationException) {
            throw e
        } catch (e: Throwable) {
            log.warn(e) { "Pairing code creation failed, aborting device-code login" }
            emitTerminal(LoginState.Failed(FailReason.Unknown))
            return
        }
        // Receives the flow coroutine's scope and the 15-minute LOGIN_TIMEOUT.
        deviceCodeManager.start(flowScope, LOGIN_TIMEOUT, pairingCode)
        observeDeviceCode()
    }

    private suspend fun observeDeviceCode() {
        // Init and Loading leave the current LoginState untouched, so the user keeps seeing the
        // awaiting or offline state until a code arrives.
        deviceCodeManager.state.collect { dc ->
            when (dc) {
                is DeviceCodeState.Init, is DeviceCodeState.Loading -> Unit
                is DeviceCodeState.Active -> handleActive(dc)
                is DeviceCodeState.Refreshing -> {
                    // While the code refreshes, keep showing the last URL.
                    _state.value = LoginState.ChallengeReady(
                        deviceCodeLoginUrlWithCode = dc.lastInfo.deviceCodeLoginUrlWithCode,
                    )
                }
                is DeviceCodeState.Success -> handleSuccess(dc)
                is DeviceCodeState.LoginFailed -> {
                    val reason = DenyReasonParser.parse(dc.error, dc.description)
                    log.warn {
                        "Device-code login refused: error=${dc.error}, denyReason=$reason"
                    }
                    // The parsed deny reason travels inside FailReason.Auth0, unlike the default
                    // Auth0() used for JWT failures.
                    emitTerminal(LoginState.Failed(FailReason.Auth0(reason)))
                }
                is DeviceCodeState.TimedOut -> emitTerminal(LoginState.TimedOut)
                is DeviceCodeState.CodeError -> emitTerminal(LoginState.Failed(FailReason.Network))
            }
        }
    }

    // Suspends inside the collector, so later device-code states are not handled until the gate
    // opens.
    private suspend fun handleActive(dc: DeviceCodeState.Active) {
        // If the device-initiated path is waiting for the phone, block here
        // so the device never reveals a challenge URL before confirmFromCompanion.
        if (_state.value is LoginState.AwaitingCompanionConfirm) {
            companionConfirmGate.await()
        }
        _state.value = LoginState.ChallengeReady(deviceCodeLoginUrlWithCode = dc.info.deviceCodeLoginUrlWithCode)
    }

    // Not suspending. A JWT parse failure ends the login as Failed(Auth0()) before InProgress is
    // shown and before any account write.
    private fun handleSuccess(dc: DeviceCodeState.Success) {
        val claims = JwtParser.parse(
            dc.token.accessToken,
            dc.token.idToken,
        ).getOrElse { cause ->
            log.warn(cause) { "JWT parse failed" }
            emitTerminal(LoginState.Failed(FailReason.Auth0()))
            return
        }
        _state.value = LoginState.InProgress

        // The token and the parsed claims are written together. The refresh is scheduled only
        // after the write succeeds, and Success carries the name and email the writer returns
        // rather than the companion payload.
        userAccountWriter.write(dc.token, claims)
            .onSuccess { result ->
                log.debug {
                    "Account write succeeded, scheduling corrective token refresh"
                }
                tokenRefreshScheduler.enqueueOneShot("com.sylera.account.user")
                emitTerminal(
                    LoginState.Success(
                        displayName = result.displayName,
                        email = result.email,
                    )
                )
            }
            .onFailure { cause ->
                log.warn(cause) { "Account write failed during companion login" }
                emitTerminal(LoginState.Failed(FailReason.Unknown))
            }
    }

    // When called from the flow coroutine, cancelling flowJob cancels the caller itself. The
    // following state write and launch still run because they do not suspend, and collection stops
    // at its next suspension.
    private fun emitTerminal(terminal: LoginState) {
        deviceCodeManager.reset()
        flowJob?.cancel(); flowJob = null
        _state.value = terminal
        scope.launch {
            delay(TERMINAL_LINGER)
            // Identity check: a timer clears only the terminal instance it was started for, so an
            // older timer cannot reset a state written after it. For example, Failed at 0 s
            // becomes Idle at 5 s if nothing replaced it, and new starts are refused until then.
            if (_state.value === terminal) {
                _state.value = LoginState.Idle
            }
        }
    }

    companion object {
        private val log: KmLog = logging()
        private val LOGIN_TIMEOUT = 15.minutes
        private val TERMINAL_LINGER = 5.seconds
    }
}
