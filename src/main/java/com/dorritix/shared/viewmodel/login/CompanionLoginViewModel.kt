package com.dorritix.shared.viewmodel.login

import com.diamondedge.logging.logging
import com.dorritix.shared.auth.Auth0AuthState
import com.dorritix.shared.auth.Auth0Config
import com.dorritix.shared.auth.Auth0TokenRepository
import com.dorritix.shared.blebridge.link.Link
import com.dorritix.shared.domain.link.LinkRepository
import com.dorritix.shared.domain.model.Redacted
import com.dorritix.shared.domain.model.errors.Either
import com.dorritix.shared.domain.model.errors.GattWriteError
import com.dorritix.shared.domain.model.login.FailReason
import com.dorritix.shared.domain.model.login.LoginState
import com.dorritix.shared.domain.model.login.StartLoginPayload
import com.dorritix.shared.domain.model.login.isActive
import com.dorritix.shared.utils.CFlow
import com.dorritix.shared.viewmodel.KmpViewModel
import kotlin.time.Duration
import kotlin.time.Duration.Companion.seconds
import kotlinx.coroutines.Job
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import kotlinx.coroutines.withTimeoutOrNull
import kotlinx.coroutines.channels.Channel
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.catch
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.flow.launchIn
import kotlinx.coroutines.flow.onEach
import kotlinx.coroutines.flow.receiveAsFlow

/**
 * Drives companion-assisted (device code) login when connected to a commander that
 * supports it.
 *
 * Observes [LinkRepository.link] and the phone's Auth0 state and manages the login flow:
 * - Listens to login state updates via BLE and surfaces them as [CompanionLoginState]
 * - Starts are either manual ([attemptStartLogin], cloud icon) or automatic ([armAutoLogin]).
 *   - A headset without internet sets [LoginState.NoInternet] for a manual start, or navigates
 *     via [CompanionLoginEffect.NavigateToWifiSetup] for an automatic one.
 *   - A phone that is not signed in navigates via [CompanionLoginEffect.NavigateToAppLogin].
 *   - [startLogin] failures end in [LoginState.Failed] for a manual start.
 */
class CompanionLoginViewModel(
    private val linkRepository: LinkRepository,
    internal val auth0TokenRepository: Auth0TokenRepository
) : KmpViewModel<CompanionLoginState>(CompanionLoginState()) {

    /**
     * A buffered Channel rather than a shared flow, so an effect emitted while no UI is collecting
     * waits in the buffer instead of being dropped.
     */
    private val _effects = Channel<CompanionLoginEffect>(Channel.BUFFERED)

    /** UI-side effects: navigation and one-shot events that must not be replayed after the UI disconnects. */
    val effects: Flow<CompanionLoginEffect> = _effects.receiveAsFlow()

    /** [effects] exposed as [CFlow] for Swift collection. */
    val effectsWrapped: CFlow<CompanionLoginEffect> = CFlow(effects)

    /** The last navigation effect emitted. Consumed by [emitNavigationOnce] to suppress duplicate navigation. */
    internal var lastEmittedNav: CompanionLoginEffect? = null

    /**
     * True while a start is armed. [evaluateStart] only starts a sign-in while this is set; it is
     * cleared once the start succeeds, fails, is dismissed or is no longer needed.
     */
    internal var pendingStart = false

    private var loginStateJob: Job? = null

    /** In-flight start attempt. */
    private var startJob: Job? = null

    /** Delayed sign-in verification; cancelled when the link changes or a new check is scheduled. */
    private var verifyJob: Job? = null

    /**
     * True when the user manually initiated this flow (via the cloud icon).
     *
     * When true, [startLogin] failures and a missing internet connection are shown to the user.
     * When false (auto flow), failures stay silent.
     */
    internal var userInitiatedStart = false

    /**
     * True once the user has dismissed the device-code flow.
     * Set by [cancelLogin]; cleared when the link changes, on a new start, or when the device
     * settles. While true, [handleLoginState] ignores incoming [LoginState] emissions so they
     * cannot re-show the dismissed sheet.
     */
    private var userDismissedLogin = false

    /**
     * True after a [LoginState.ChallengeReady] whose verification URL points at a host other than
     * this build's Auth0 domain, i.e. the device targets a different environment. Further login
     * states are ignored while set.
     *
     * Cleared when the link changes or the login is dismissed.
     */
    private var environmentMismatch = false

    init {
        // Each new link value fully resets the per-link guards, and the previous link's state
        // collection and pending verification are cancelled. This stops a stale link from feeding
        // states into the new session.
        linkRepository.link.onEach { link ->
            loginStateJob?.cancel()
            verifyJob?.cancel()
            startJob?.cancel()
            userDismissedLogin = false
            environmentMismatch = false
            // A null link resets the whole UI state, including deviceSignedIn and any shown
            // failure. Any armed start is dropped.
            if (link == null) {
                pendingStart = false
                lastEmittedNav = null
                updateState { CompanionLoginState() }
            } else {
                updateState { copy(isConnected = true) }
                refreshDeviceSignedIn(link)
                observeLoginState(link)
            }
        }.launchIn(viewModelScope)

        // Any change of the phone's auth state re-evaluates an armed start.
        auth0TokenRepository.authState.onEach {
            // Signing in on the phone can unblock a start that stopped at the app-login step. Each
            // auth emission therefore retries an armed start; evaluateStart returns immediately
            // when nothing is armed.
            evaluateStart(emitNavigation = true)
        }.launchIn(viewModelScope)
    }

    /**
     * Initiates a manual login flow (triggered by the cloud icon).
     *
     * Shows [LoginState.InProgress] right away and then starts the sign-in through [evaluateStart].
     */
    fun attemptStartLogin() {
        log.i { "Device login requested (cloud icon)" }
        userDismissedLogin = false
        userInitiatedStart = true
        pendingStart = true
        // Setting InProgress first makes loginState active. This blocks refreshSignedInState from
        // touching the indicator while the start runs.
        updateState { copy(loginState = LoginState.InProgress, companionFailure = null) }
        // Any earlier attempt is cancelled so the manual settings (attempt budget, internet wait,
        // error visibility) govern the new one. Otherwise the coalescing gate would keep the old
        // attempt running.
        startJob?.cancel()
        verifyJob?.cancel()
        evaluateStart(emitNavigation = true)
    }

    /**
     * Arms a silent companion-login attempt for the next established connection.
     *
     * The subsequent [resumeIfArmed] only starts a login when the headset reports it is not
     * already signed in.
     *
     * Unlike [attemptStartLogin], this does NOT mark the attempt as user-initiated, so a
     * failed outcome is handled silently (no error view).
     */
    fun armAutoLogin() {
        log.i { "Auto device login armed for new connection" }
        userDismissedLogin = false
        userInitiatedStart = false
        pendingStart = true
    }

    /** Resumes a silent auto-login attempt armed by [armAutoLogin]. */
    fun resumeIfArmed() {
        if (pendingStart) {
            evaluateStart(emitNavigation = true)
        }
    }

    /**
     * Re-reads whether the connected headset is already signed in and refreshes the indicator
     * it drives.
     *
     * Does **not** start a sign-in, and does not run while a login flow is active so the
     * indicator never flickers mid-flow.
     */
    fun refreshSignedInState() {
        // The indicator is left alone while a flow is active, so it cannot flicker mid-flow.
        if (currentState.loginState.isActive) return
        val link = linkRepository.link.value ?: return
        refreshDeviceSignedIn(link)
    }

    /**
     * Fails the in-flight start and, only for an explicit manual login, surfaces an error.
     *
     * Shared by the no-handler path and the bounded-retry give-up path. The destination view is
     * derived from the failure (see [CompanionLoginFailure]); a give-up has none, so it shows as a
     * plain failure. An auto start that fails stays silent.
     */
    internal fun failStart(failure: CompanionLoginFailure?) {
        pendingStart = false
        lastEmittedNav = null
        if (!userInitiatedStart) {
            log.d { "Auto-login start failed ($failure); staying silent" }
            return
        }
        // The displayed text comes from the structured failure, not from the login state.
        updateState { copy(loginState = LoginState.Failed(FailReason.Unknown), companionFailure = failure) }
    }

    /**
     * Confirming counts as re-engaging with the flow, so the dismiss guard is lifted and later BLE
     * states are shown again.
     */
    fun confirmLogin() {
        log.i { "Device login confirmed by companion" }
        userDismissedLogin = false

        val link = linkRepository.link.value ?: return
        viewModelScope.launch {
            when (val result = link.confirmLogin()) {
                is Either.Success -> {}
                is Either.Failure -> {
                    log.e { "Failed to confirm login: ${result.value}" }
                }
            }
        }
    }

    /**
     * Dismisses the login sheet. Two parts:
     *
     * 1. **Local dismiss** — sets [userDismissedLogin] and resets the login state to Idle
     *    immediately, so the sheet hides at once and [handleLoginState] suppresses in-flight
     *    BLE states. Always happens.
     * 2. **Remote cancel** — sends `cancelLogin` over BLE only when the login was active
     *    (see [LoginState.isActive]).
     */
    fun cancelLogin() {
        // The state is captured before the reset to Idle below. Without that, the isActive check
        // would always see Idle and never send the remote cancel.
        val currentLoginState = currentState.loginState
        log.i { "Device login dismiss requested (state=$currentLoginState)" }
        pendingStart = false
        lastEmittedNav = null
        userDismissedLogin = true
        environmentMismatch = false
        // Cancelling the start job stops any retry loop or internet wait still running for the
        // dismissed flow.
        startJob?.cancel()
        startJob = null
        updateState { copy(loginState = LoginState.Idle, companionFailure = null) }

        if (!currentLoginState.isActive) {
            log.d { "State not active; nothing to cancel over BLE" }
            return
        }

        val link = linkRepository.link.value ?: return
        viewModelScope.launch {
            log.d { "Sending BLE cancelLogin" }
            when (val result = link.cancelLogin()) {
                is Either.Success -> {}
                is Either.Failure -> {
                    log.e { "Failed to cancel login: ${result.value}" }
                }
            }
        }
    }

    /**
     * Single decision point for starting a sign-in. All start triggers funnel here and **coalesce**:
     * while an attempt is in flight, [startJob]'s `isActive` gate makes further calls no-ops and the
     * single running attempt continues.
     *
     * [emitNavigation] controls whether a start that cannot proceed may emit a navigation effect.
     */
    private fun evaluateStart(emitNavigation: Boolean) {
        if (!pendingStart) return

        // A trigger that isn't an explicit user action must not start another sign-in while the
        // headset already reports being signed in.
        val alreadySignedIn = !userInitiatedStart && currentState.deviceSignedIn
        if (alreadySignedIn) {
            pendingStart = false
            return
        }

        // Coalesce: a live attempt leaves further triggers as no-ops.
        if (startJob?.isActive == true) return

        val link = linkRepository.link.value ?: return
        startJob = viewModelScope.launch {
            // 1. Fast path: the headset already reports being signed in. A failed check counts as
            //    signed out.
            if (link.isAuthenticated().getOrDefault(false)) {
                updateState { copy(deviceSignedIn = true) }
                pendingStart = false
                // Only a manual start showed InProgress, so only a manual start needs it cleared
                // here. An auto start leaves the visible state untouched.
                if (userInitiatedStart) updateState { copy(loginState = LoginState.Idle, companionFailure = null) }
                return@launch
            }
            // The cached indicator may be stale from an earlier read, so the fresh negative answer
            // overrides it.
            if (currentState.deviceSignedIn) {
                log.i { "Headset reports signed out; clearing the stale signed-in indicator" }
                updateState { copy(deviceSignedIn = false) }
            }

            // 2. The headset needs internet to sign in.
            //    - Manual (cloud icon): wait briefly, then show the no-internet state.
            //    - Auto: wait up to INTERNET_WAIT_TIMEOUT, then navigate to the Wi-Fi setup.
            val internetWait = if (userInitiatedStart) USER_INTERNET_WAIT else INTERNET_WAIT_TIMEOUT
            if (!awaitDeviceInternet(link, internetWait)) {
                if (userInitiatedStart) {
                    log.i { "Device login: headset has no internet" }
                    pendingStart = false
                    lastEmittedNav = null
                    updateState { copy(loginState = LoginState.NoInternet, companionFailure = null) }
                } else if (emitNavigation) {
                    emitNavigationOnce(CompanionLoginEffect.NavigateToWifiSetup)
                }
                return@launch
            }

            // 3. The phone must be signed in to pass its account to the headset; otherwise route
            //    to the app login.
            val auth = auth0TokenRepository.authState.value
            // pendingStart stays armed here, so the auth-state observer restarts this flow once
            // the phone signs in.
            if (auth !is Auth0AuthState.Authenticated) {
                if (emitNavigation) emitNavigationOnce(CompanionLoginEffect.NavigateToAppLogin)
                return@launch
            }

            val user = auth.user
            // A missing name or email is sent as an empty value rather than stopping the start.
            val payload = StartLoginPayload(
                displayName = Redacted(user.name ?: ""),
                email = Redacted(user.email ?: ""),
            )

            val maxAttempts = if (userInitiatedStart) USER_MAX_ATTEMPTS else START_MAX_ATTEMPTS
            val retryDelay = if (userInitiatedStart) USER_RETRY_DELAY else START_RETRY_DELAY
            // The last attempt is not followed by a delay. A manual start makes 2 attempts with
            // one 1 s pause between them. An auto start makes 15 attempts with 14 pauses of 4 s,
            // about 56 s of waiting plus the time of each BLE write.
            repeat(maxAttempts) { attempt ->
                // Re-check before each attempt so a concurrent sign-in or cancellation
                // stops retries.
                if (!pendingStart || currentState.deviceSignedIn) return@launch

                when (val result = link.startLogin(payload)) {
                    is Either.Success -> {
                        pendingStart = false
                        lastEmittedNav = null
                        return@launch
                    }
                    is Either.Failure -> {
                        // Read as any GattWriteError: the commander's HandlerNotFound is not a Basic one.
                        val failure = (result as Either.Failure<*>).value as GattWriteError
                        // A commander without a login handler can't sign in; fail without retrying.
                        val noCompanionLogin =
                            failure.code == GattWriteError.HandlerNotFound.code
                        // This failure is permanent for this commander, so the loop returns at
                        // once instead of spending the remaining retry budget.
                        if (noCompanionLogin) {
                            log.w { "Device cannot sign in: commander has no login handler" }
                            failStart(CompanionLoginFailure.NotSupported)
                            return@launch
                        }
                        // attempt is zero-based, so the check is against maxAttempts - 1. This
                        // skips the pointless delay after the final failure.
                        if (attempt < maxAttempts - 1) {
                            log.w { "startLogin attempt ${attempt + 1}/$maxAttempts failed; retrying" }
                            delay(retryDelay)
                        }
                    }
                }
            }

            // Reached only when every attempt failed with a retryable error. The headset may
            // support login, so no companion failure is named.
            log.e { "Giving up device login after $maxAttempts attempts" }
            failStart(null)
        }
    }

    /**
     * Returns whether the headset has internet, waiting up to [timeout] for it to come up.
     * A headset already online returns immediately; otherwise we stop waiting the instant
     * [Link.internetConnection] turns true.
     */
    private suspend fun awaitDeviceInternet(link: Link, timeout: Duration): Boolean {
        // Checking first skips the timeout machinery entirely when the headset is already online.
        if (link.internetConnection.value) return true
        // withTimeoutOrNull yields null when the wait runs out, so the elvis re-reads the flag
        // once more. A connection that comes up right at the deadline still counts as online.
        return withTimeoutOrNull(timeout) {
            // first { it } suspends until the first true value, so the wait ends the instant the
            // headset reports internet rather than at the timeout.
            link.internetConnection.first { it }
            true
        } ?: link.internetConnection.value
    }

    /** Emits [effect] to [_effects] only if it differs from [lastEmittedNav], deduplicating rapid-fire navigation. */
    internal suspend fun emitNavigationOnce(effect: CompanionLoginEffect) {
        // Repeated triggers, such as every auth-state change, would otherwise push the same
        // navigation again and again. lastEmittedNav is reset on success, on failure, on dismiss
        // and when the link drops, so the same destination can be emitted again in a later flow.
        if (lastEmittedNav == effect) return
        lastEmittedNav = effect
        // The channel is BUFFERED, so send only suspends once the buffer is full. receiveAsFlow
        // hands each effect to a single collector exactly once, which means effects are never
        // replayed to a later collector.
        _effects.send(effect)
    }

    /** Reads whether the connected device is signed in into [CompanionLoginState.deviceSignedIn]. */
    private fun refreshDeviceSignedIn(link: Link) {
        viewModelScope.launch {
            link.isAuthenticated()
                .onSuccess { signedIn -> updateState { copy(deviceSignedIn = signedIn) } }
                .onFailure { ex ->
                    log.w(ex) { "Failed to read device sign-in state" }
                }
        }
    }

    /**
     * Starts collecting login state updates from the BLE link. If the link does not expose
     * login state, the collection stops with a warning.
     */
    private fun observeLoginState(link: Link) {
        // launchIn(this) makes the collection a child of loginStateJob. Cancelling that job on a
        // link change therefore stops the collection too.
        loginStateJob = viewModelScope.launch {
            link.listenLoginState()
                .onFailure { ex ->
                    log.w(ex) { "Failed to observe login state" }
                }
                .getOrNull()
                ?.catch { ex ->
                    log.w(ex) {
                        "Device does not expose login state; not observing"
                    }
                }
                ?.onEach { loginState ->
                    handleLoginState(loginState)
                }
                ?.launchIn(this)
        }
    }

    /**
     * Routes an incoming [LoginState] from the BLE collection.
     *
     * - While [userDismissedLogin] is true, incoming states don't overwrite the dismissed sheet.
     *   [LoginState.Idle] clears the guard. [LoginState.Success] means the device finished
     *   signing in after the dismiss, so the guard is cleared and
     *   [CompanionLoginState.deviceSignedIn] is set. Other states are ignored.
     * - While [environmentMismatch] is true, all states are ignored.
     * - A [LoginState.ChallengeReady] for another Auth0 domain fails the flow.
     * - Otherwise the state is shown; [LoginState.Success] also marks the device signed in.
     */
    internal fun handleLoginState(loginState: LoginState) {
        log.d { "Device login state: $loginState (dismissed=$userDismissedLogin)" }
        // A dismissed sheet stays hidden until the device settles. Idle and Success are the only
        // states that end the suppression.
        if (userDismissedLogin) {
            when (loginState) {
                LoginState.Idle -> {
                    log.d { "Device settled to Idle after dismiss; clearing guard" }
                    userDismissedLogin = false
                }
                is LoginState.Success -> {
                    log.i { "Device completed login despite dismiss; marking signed in" }
                    userDismissedLogin = false
                    updateState {
                        copy(
                            loginState = LoginState.Idle,
                            deviceSignedIn = true,
                            companionFailure = null,
                        )
                    }
                    // Check later that the headset actually stayed signed in.
                    verifySignInStuck()
                }
                else -> {
                    log.d { "Ignoring '$loginState' while dismissed" }
                }
            }
            return
        }
        // The mismatch failure stays shown; later states for the doomed code are ignored.
        if (environmentMismatch) {
            log.d { "Ignoring '$loginState' while environment-mismatch error is shown" }
            return
        }
        // A challenge for another Auth0 tenant can't be completed by this phone.
        if (loginState is LoginState.ChallengeReady && !matchesCompanionAuthDomain(loginState)) {
            failOnEnvironmentMismatch(loginState)
            return
        }
        updateState { copy(loginState = loginState, companionFailure = null) }
        if (loginState is LoginState.Success) {
            updateState { copy(deviceSignedIn = true) }
            // Verify that the headset actually kept the sign-in.
            verifySignInStuck()
        }
    }

    /** Host of a URI string — empty when it has no scheme separator. */
    private fun urlHost(uri: String): String =
        uri.substringAfter("://", "").substringBefore('/').substringBefore('?').substringBefore('#').substringBefore(':')

    /** True when the challenge's verification-URL host is this companion's own Auth0 domain. */
    private fun matchesCompanionAuthDomain(state: LoginState.ChallengeReady): Boolean =
        urlHost(state.deviceCodeLoginUrlWithCode).equals(Auth0Config.DOMAIN, ignoreCase = true)

    /**
     * The device targets a different Auth0 domain than this companion build, so the displayed
     * [state] can never be completed by this phone. Surfaces a failure and cancels the login on
     * the device.
     */
    private fun failOnEnvironmentMismatch(state: LoginState.ChallengeReady) {
        log.e {
            "Device login environment mismatch: device Auth0 host=${urlHost(state.deviceCodeLoginUrlWithCode)}, " +
                "companion=${Auth0Config.DOMAIN} — the device build targets a different environment"
        }
        // The flag is set before the remote cancel is launched, so any state the device sends
        // while cancelling is already ignored.
        environmentMismatch = true
        pendingStart = false
        // EnvironmentMismatch is kept separate from other failures so the UI can explain it.
        // pendingStart is cleared so no trigger restarts a start against the wrong domain.
        updateState { copy(loginState = LoginState.Failed(FailReason.Unknown), companionFailure = CompanionLoginFailure.EnvironmentMismatch) }
        // Best-effort: tell the commander to abandon the session.
        val link = linkRepository.link.value ?: return
        viewModelScope.launch {
            when (val result = link.cancelLogin()) {
                is Either.Success -> {}
                is Either.Failure -> {
                    log.e { "Failed to cancel mismatched login: ${result.value}" }
                }
            }
        }
    }

    /**
     * Sign-in verification: after [SIGN_IN_SETTLE_DELAY] the headset is asked if it is still signed in.
     * `true` → nothing to do. `false` → the sign-in didn't persist: clear
     * [CompanionLoginState.deviceSignedIn] and surface a recoverable failure, unless a new login flow
     * is active. No link or a failed check → stay quiet.
     */
    private fun verifySignInStuck() {
        // Only the most recent Success is verified; an earlier pending check is replaced.
        verifyJob?.cancel()
        verifyJob = viewModelScope.launch {
            delay(SIGN_IN_SETTLE_DELAY)
            val link = linkRepository.link.value ?: return@launch
            // A failed check is treated as unknown rather than signed out, so no false failure is
            // shown.
            val signedIn = link.isAuthenticated().getOrNull() ?: return@launch
            if (signedIn) return@launch
            // A login started during the wait owns the next sign-in attempt.
            if (currentState.loginState.isActive) return@launch
            log.w { "Headset signed out again after reporting a successful sign-in" }
            // The indicator is cleared before the failure is shown, so the failure never appears
            // next to a signed-in indicator.
            updateState { copy(deviceSignedIn = false) }
            updateState { copy(loginState = LoginState.Failed(FailReason.Unknown), companionFailure = CompanionLoginFailure.SignInUndone) }
        }
    }

    /**
     * The durations are public and the attempt counts private. In evaluateStart, manual starts use
     * the USER_ values and automatic starts use the others.
     */
    internal companion object {
        internal val log = logging()

        /** [startLogin] attempt budget for an automatic start in [evaluateStart]. */
        private const val START_MAX_ATTEMPTS: Int = 15

        /**
         * [startLogin] attempt budget for explicit manual taps ([attemptStartLogin]) in
         * [evaluateStart]. Tighter than [START_MAX_ATTEMPTS]; the automatic paths use the full budget.
         */
        private const val USER_MAX_ATTEMPTS: Int = 2

        /** Time between consecutive [startLogin] attempts for an automatic start. */
        val START_RETRY_DELAY: Duration = 4.seconds

        /** Delay before the re-attempt for an explicit manual tap ([USER_MAX_ATTEMPTS]). */
        val USER_RETRY_DELAY: Duration = 1.seconds

        /** How long a manual start waits for the headset to report internet before giving up. */
        val USER_INTERNET_WAIT: Duration = 5.seconds

        /**
         * How long an **auto** start waits for the headset to report internet before falling
         * back to the Wi-Fi setup.
         */
        val INTERNET_WAIT_TIMEOUT: Duration = 30.seconds

        /** How long after a [LoginState.Success] to ask whether the headset actually stayed signed in. */
        private val SIGN_IN_SETTLE_DELAY = 20.seconds
    }

}
