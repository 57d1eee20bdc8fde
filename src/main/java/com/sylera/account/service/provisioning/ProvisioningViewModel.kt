/*
 * Drives the device-account provisioning screen. Each time internet connectivity comes up, it runs
 * one provisioning attempt, unless an earlier result was a success, an existing account, or a
 * non-retryable failure. The stored result is combined with network and internet flags into one UI
 * state, and a Connecting state that lasts past a threshold becomes TakingLonger. Retryable
 * failures are also handed to the token refresh scheduler as a one-shot job. Separately, a single
 * provisioned event is sent once the account manager reports any state other than NoAccount.
 */
@file:Suppress("INVISIBLE_MEMBER", "INVISIBLE_REFERENCE")

package com.sylera.account.service.provisioning

import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope

import com.sylera.account.AriOSAccountManager
import com.sylera.account.model.AccountState
import com.sylera.account.service.account.DeviceAccountProvisioner
import com.sylera.account.service.account.ProvisioningResult
import com.sylera.account.service.token.TokenRefreshScheduler
import com.diamondedge.logging.KmLogging
import com.diamondedge.logging.logging
import com.dorritix.networking.NetworkManager

import kotlin.time.Duration
import kotlin.time.Duration.Companion.seconds

import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import kotlinx.coroutines.channels.Channel
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.SharingStarted
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.combine
import kotlinx.coroutines.flow.distinctUntilChanged
import kotlinx.coroutines.flow.filter
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.flow.launchIn
import kotlinx.coroutines.flow.onEach
import kotlinx.coroutines.flow.receiveAsFlow
import kotlinx.coroutines.flow.stateIn
import kotlinx.coroutines.flow.transformLatest
import kotlinx.coroutines.sync.Mutex

import org.koin.android.annotation.KoinViewModel

@KoinViewModel
class ProvisioningViewModel(
    private val provisioner: DeviceAccountProvisioner,
    private val scheduler: TokenRefreshScheduler,
    accountManager: AriOSAccountManager,
    networkManager: NetworkManager,
) : ViewModel() {

    companion object {
        private val log = logging()
        /**
         * Connecting must stay unbroken this long, 15 seconds, before TakingLonger is emitted.
         */
        internal val SLOW_THRESHOLD: Duration = 15.seconds
    }

    // Holds the latest provisioning outcome. Null until the first provisioning attempt completes.
    private val provisioningResult = MutableStateFlow<ProvisioningResult?>(null)

    // Single source of truth for all UI states. Surfaces offline causes distinctly (no network vs no internet).
    val state: StateFlow<ProvisioningUiState> =
        combine(
            networkManager.isConnectedToNetwork,
            networkManager.isConnectedToInternet,
            provisioningResult,
        ) { hasNetwork, hasInternet, result ->
            when {
                // Order matters: with both flags false the screen shows NoNetwork, never
                // NoInternet, and either offline cause hides any provisioning failure.
                !hasNetwork -> ProvisioningUiState.Failed.NoNetwork
                !hasInternet -> ProvisioningUiState.Failed.NoInternet
                // Success, AlreadyExists and a null result all fall through to Connecting;
                // completion is signalled through provisionedEvents instead.
                result is ProvisioningResult.Failure -> result.toUiState()
                else -> ProvisioningUiState.Connecting
            }
        }.distinctUntilChanged()
            .toTakingLongerFlow()
            .stateIn(
                scope = viewModelScope,
                started = SharingStarted.WhileSubscribed(5_000),
                initialValue = ProvisioningUiState.Connecting,
            )

    // Prevents concurrent provisioning attempts when internet connectivity flaps.
    private val provisionMutex = Mutex()

    // One-shot signal that fires once the account manager reports an account.
    private val _provisionedEvents = Channel<Unit>()
    /**
     * The channel has no buffer, so send suspends until a collector takes the event, and each
     * event goes to one collector only.
     */
    val provisionedEvents: Flow<Unit> = _provisionedEvents.receiveAsFlow()

    init {
        viewModelScope.launch {
            // Suspends until the first state other than NoAccount, including one already current
            // when this starts.
            accountManager.state.first { it !is AccountState.NoAccount }
            _provisionedEvents.send(Unit)
        }

        // A false emission does nothing; provision() runs inside onEach, so the next connectivity
        // value is handled only after the attempt returns.
        networkManager.isConnectedToInternet
            .filter { it }
            .onEach { provision() }
            .launchIn(viewModelScope)
    }

    /**
     * transformLatest cancels a pending delay when a new state arrives. For example, Connecting at
     * 0s then NoInternet at 10s emits NoInternet and never TakingLonger, while a later Connecting
     * starts a fresh 15-second count.
     */
    private fun Flow<ProvisioningUiState>.toTakingLongerFlow(): Flow<ProvisioningUiState> =
        this.transformLatest { state ->
            if (state is ProvisioningUiState.Connecting) {
                emit(ProvisioningUiState.Connecting)
                delay(SLOW_THRESHOLD)
                emit(ProvisioningUiState.TakingLonger)
            } else {
                emit(state)
            }
        }.distinctUntilChanged()

    private suspend fun provision() {
        // tryLock returns at once, so a call made while another attempt holds the lock is dropped
        // rather than queued.
        if (!provisionMutex.tryLock()) return
        try {
            // Read under the lock, so the decision sees the result of any attempt that has already
            // finished.
            val current = provisioningResult.value
            val shouldAttempt = when (current) {
                // Already done — no need to retry on internet flaps.
                ProvisioningResult.Success, ProvisioningResult.AlreadyExists -> false
                // Transient failures warrant another attempt when connectivity returns.
                is ProvisioningResult.Failure -> current.retryable
                // Null: first attempt ever.
                null -> true
            }
            if (!shouldAttempt) return

            if (KmLogging.isLoggingDebug) {
                log.debugApi(log.tagName, "Starting device provisioning attempt")
            }
            val result = provisioner.ensureDeviceAccount()
            // Setting the value re-runs the combine behind state, so the new outcome reaches the
            // UI.
            provisioningResult.value = result

            // Transient failures are handed off to a background worker with backoff.
            if (result is ProvisioningResult.Failure && result.retryable) {
                if (KmLogging.isLoggingDebug) {
                    log.debugApi(log.tagName, "Transient provisioning failure ($result) — handing off to worker backoff")
                }
                // Retryable failures are also attempted again on the next internet-up emission,
                // because shouldAttempt is true for them.
                scheduler.enqueueOneShot("com.sylera.account.device")
            }
        } finally {
            // Runs on the early return and on exceptions from ensureDeviceAccount, so later
            // attempts are never locked out.
            provisionMutex.unlock()
        }
    }

    /**
     * A when expression with no else must cover every Failure case, so adding a failure type
     * requires a mapping here.
     */
    private fun ProvisioningResult.Failure.toUiState(): ProvisioningUiState = when (this) {
        // Retryable failures keep showing the connecting state.
        ProvisioningResult.Failure.ServerUnavailable -> ProvisioningUiState.Connecting
        ProvisioningResult.Failure.LocalAccountError -> ProvisioningUiState.Connecting

        // Device identity is not ready yet; a reboot is required.
        ProvisioningResult.Failure.DeviceIdentityNotReady -> ProvisioningUiState.Failed.RebootRequired

        // Failures the user can't resolve on the device.
        ProvisioningResult.Failure.DeviceServiceUnreachable,
        ProvisioningResult.Failure.DeviceRejected,
        ProvisioningResult.Failure.InvalidCredentials,
        -> ProvisioningUiState.Failed.ContactSupport
    }
}
