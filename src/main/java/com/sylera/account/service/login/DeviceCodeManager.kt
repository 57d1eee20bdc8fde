package com.sylera.account.service.login

import androidx.annotation.VisibleForTesting
import com.sylera.account.service.auth0.Auth0Client
import com.sylera.account.service.token.AuthorizationPending
import com.sylera.account.service.token.ExpiredToken
import com.sylera.account.service.token.NetworkError
import com.sylera.account.service.token.SlowDown
import com.sylera.account.service.token.TokenError
import com.sylera.account.service.token.TokenSuccess
import com.diamondedge.logging.logging
import com.dorritix.coroutines.retrySuspend
import java.util.concurrent.CancellationException
import kotlin.time.Duration
import kotlin.time.Duration.Companion.minutes
import kotlin.time.Duration.Companion.seconds
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Job
import kotlinx.coroutines.TimeoutCancellationException
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.launch
import kotlinx.coroutines.withTimeout
import kotlinx.coroutines.withTimeoutOrNull

class DeviceCodeManager(
    private val auth0Client: Auth0Client,
    private val deviceCodeLoginUrlProvider: () -> String,
) {
    private var job: Job? = null

    private val _state = MutableStateFlow<DeviceCodeState>(DeviceCodeState.Init)
    val state: StateFlow<DeviceCodeState> = _state.asStateFlow()

    fun start(
        scope: CoroutineScope,
        timeout: Duration,
        pairingCode: String? = null,
    ) {
        // A second start is ignored while a flow is running, and also after any terminal state.
        // Only reset() returns the state to Init so a new flow can begin.
        if (job?.isActive == true || _state.value is DeviceCodeState.Terminal) {
            return
        }

        job = scope.launch {
            try {
                // Timeout the whole flow to ensure we eventually reach a terminal state
                withTimeout(timeout) {
                    // This keeps looping until it reaches a terminal state (tokens, error, or timeout)
                    run(pairingCode)
                }
            } catch (_: TimeoutCancellationException) {
                log.w {
                    "Device code login timed out after $timeout"
                }
                // TimeoutCancellationException is a CancellationException, so this catch must stay
                // above the general cancellation catch or timeouts would be rethrown instead of
                // reported.
                _state.value = DeviceCodeState.TimedOut
            } catch (e: CancellationException) {
                log.d {
                    "Device code flow cancelled"
                }
                // Rethrow so that stop() and scope cancellation propagate. No state is written
                // here, so an Active code stays in state and can be resumed on the next start.
                throw e
            } catch (e: Throwable) {
                log.e(e) {
                    "Device code flow failed"
                }
                _state.value = DeviceCodeState.CodeError(e)
            }
        }
    }

    fun stop() {
        log.d { "Stopping device code manager" }
        job?.cancel()
        // Clearing the job lets start launch again. The state is kept on purpose so run can resume
        // an Active code.
        job = null
    }

    fun reset() {
        stop()
        // Returning to Init is the only way out of a terminal state, and it also discards any code
        // that would otherwise be resumed.
        _state.value = DeviceCodeState.Init
    }

    @VisibleForTesting
    internal suspend fun run(pairingCode: String?) {
        // Reuse existing code if present
        val currentActive = _state.value as? DeviceCodeState.Active
        val existingDeviceCode = currentActive?.info

        // Only an Active state is resumed. Loading or Refreshing left behind by a cancelled run
        // fail the cast, so a fresh code is requested.
        val firstDeviceCode = if (existingDeviceCode != null) {
            log.d { "Resuming with existing device code" }
            existingDeviceCode
        } else {
            log.d { "Loading first device code" }
            _state.value = DeviceCodeState.Loading
            val firstCode = requestWithRetry(pairingCode)
            _state.value = DeviceCodeState.Active(firstCode)
            log.d { "Loaded first device code" }
            firstCode
        }

        var deviceCode = firstDeviceCode
        while (true) {
            // Returns true when a terminal state is reached (tokens received or login error)
            val shouldStop = pollUntilResultOrExpiry(deviceCode)
            if (shouldStop) {
                break
            }
            // If shouldStop is false, our device code expired before we got a result,
            // we'll request a new code and continue polling.
            _state.value = DeviceCodeState.Refreshing(deviceCode)
            val nextDeviceCode = requestWithRetry(pairingCode)
            log.d { "Device code received: ${nextDeviceCode.userCode}" }
            deviceCode = nextDeviceCode
            _state.value = DeviceCodeState.Active(deviceCode)
        }

        log.d { "Ended device code refresher" }
    }

    private suspend fun requestWithRetry(pairingCode: String?): DeviceCodeFlowInfo =
        retrySuspend(
            times = MAX_REQUEST_RETRIES,
            minDelay = RETRY_DELAY,
            maxDelay = RETRY_DELAY * MAX_RETRY_MULTIPLIER,
        ) {
            auth0Client
                .requestDeviceCode(pairingCode)
                .getOrThrow()
                .toFlowInfo(loginUrl = deviceCodeLoginUrlProvider())
        }

    /**
     * Polls until the device code is about to expire,
     * or the user completes login, or we get a terminal error.
     *
     * @return true if polling exited because a terminal state was reached.
     *         false if the device code expired and a refresh is needed.
     */
    private suspend fun pollUntilResultOrExpiry(info: DeviceCodeFlowInfo): Boolean {
        // This is the polling window. For example, a 900 s code gives 900 - 120 = 780 s. A code
        // lasting 120 s or less gives a non-positive window, so the block returns null at once and
        // a new code is requested.
        val maxDuration = info.expiresInSeconds.seconds - MIN_DEVICE_CODE_REMAINING
        // Each new code starts again from its own server interval, so SlowDown penalties never
        // carry over between codes.
        var currentInterval = info.pollingIntervalSeconds.seconds
        var reachedTerminalState = false

        val completed = withTimeoutOrNull(maxDuration) {
            while (true) {
                // The delay comes before the poll, so the first poll happens one full interval
                // after the code is issued.
                delay(currentInterval)
                when (val result = auth0Client.pollForToken(info.deviceCode)) {
                    is TokenSuccess -> {
                        log.d { "Token received" }
                        _state.value = DeviceCodeState.Success(result.response)
                        reachedTerminalState = true
                        return@withTimeoutOrNull
                    }
                    is AuthorizationPending -> { /* keep waiting */ }
                    is SlowDown -> {
                        // Penalties accumulate. For example, an interval of 5 s becomes 10 s, then
                        // 15 s, over two SlowDown replies.
                        currentInterval += SLOW_DOWN_PENALTY
                        log.d { "Slowing down, interval=$currentInterval" }
                    }
                    is ExpiredToken -> {
                        // Polling normally stops before the code expires; request a new code
                        log.w { "Device code expired before user completed login — requesting new code" }
                        // An early return makes completed non-null while reachedTerminalState
                        // stays false, so the caller still refreshes.
                        return@withTimeoutOrNull
                    }
                    is NetworkError -> {
                        // Transient — log and keep polling, next interval will retry
                        log.w { "Network error during poll: ${result.cause}" }
                    }
                    is TokenError -> {
                        // Terminal error
                        log.w { "Terminal poll error: ${result.error} - ${result.description}" }
                        _state.value = DeviceCodeState.LoginFailed(result.error, result.description)
                        reachedTerminalState = true
                        return@withTimeoutOrNull
                    }
                }
            }
        }

        // If our polling window elapsed without a terminal state, refresh.
        if (completed == null && !reachedTerminalState) {
            log.w {
                "Device code polling window elapsed without terminal state — requesting new code"
            }
        }

        // The flag, not completed, decides the result, because the ExpiredToken and terminal
        // branches both return Unit.
        return reachedTerminalState
    }

    companion object {
        private const val MAX_REQUEST_RETRIES = 6
        private const val MAX_RETRY_MULTIPLIER = 6
        internal val RETRY_DELAY = 5.seconds
        // Safety buffer so polling stops before the device code expires
        internal val MIN_DEVICE_CODE_REMAINING = 2.minutes
        internal val SLOW_DOWN_PENALTY = 5.seconds

        private val log = logging()
    }
}
