package com.sylera.account.service.login

import com.auth0.android.authentication.AuthenticationException
import com.dorritix.shared.domain.model.login.FailReason
import androidx.lifecycle.viewModelScope
import com.sylera.account.EnvironmentAccounts
import com.sylera.account.model.JwtParser
import com.sylera.account.service.account.UserAccountWriter
import com.sylera.account.service.account.userAccountResultBundle
import com.sylera.account.service.auth0.Auth0Client
import com.sylera.account.service.auth0.Auth0TokenResponse
import com.sylera.account.service.enrollment.EnrollmentRepository
import com.sylera.account.service.enrollment.model.EnrollmentDecision
import com.sylera.account.service.enrollment.model.EnrollmentOffer
import com.sylera.account.service.enrollment.model.EnrollmentResult
import com.sylera.account.service.enrollment.ui.EnrollmentUiPrompt
import com.sylera.account.service.login.companion.LoginCoordinator
import com.sylera.account.service.token.TokenRefreshScheduler
import com.diamondedge.logging.KmLog
import com.diamondedge.logging.logging
import com.dorritix.common.Complete
import com.dorritix.common.Loading
import com.dorritix.common.Uninitialized
import com.dorritix.realcompose.BaseViewModel
import com.dorritix.shared.domain.model.login.LoginState
import java.util.concurrent.CancellationException
import kotlin.time.Duration.Companion.milliseconds
import kotlin.time.Duration.Companion.minutes
import kotlinx.coroutines.Job
import kotlinx.coroutines.flow.SharingStarted
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.debounce
import kotlinx.coroutines.flow.launchIn
import kotlinx.coroutines.flow.onEach
import kotlinx.coroutines.flow.stateIn
import kotlinx.coroutines.flow.transformWhile
import kotlinx.coroutines.launch
import org.koin.android.annotation.KoinViewModel
import org.koin.core.annotation.Provided

// Maps a keyboard-login throwable to the matching [LoginResult] bucket. Auth0 errors go through
// [auth0LoginFailure]; anything else becomes the generic Error.
internal fun Throwable.toKeyboardLoginFailure(): LoginResult.Failure = when (this) {
    is AuthenticationException -> {
        // An Auth0 code that DenyReasonParser does not recognize becomes the generic Error, not
        // Denied.
        auth0LoginFailure(this.getCode(), this.getDescription()) ?: LoginResult.Error
    }
    else -> LoginResult.Error
}

// Routes a recognized Auth0 error onto its [DenyReason] and falls any unrecognized error back to
// the generic Error.
internal fun auth0LoginFailure(error: String?, description: String?): LoginResult.Failure =
    error?.let { DenyReasonParser.parse(it, description) }?.let { LoginResult.Denied(it) } ?: LoginResult.Error

// Maps a [FailReason] to the matching [LoginResult] failure; a cancelled login has no failure.
internal fun FailReason.toLoginResultFailure(): LoginResult.Failure? = when (this) {
    is FailReason.Auth0 -> denyReason?.let { LoginResult.Denied(it) } ?: LoginResult.Error
    // Network and unknown failures are not told apart in the result.
    FailReason.Network, FailReason.Unknown -> LoginResult.Error
    // A BLE drop is shown as the phone being unreachable.
    FailReason.BleDrop -> LoginResult.PhoneUnreachable
    // Cancellation yields null, so callers should show no failure at all.
    FailReason.Cancelled -> null
}

@KoinViewModel
class LoginViewModel(
    @Provided private val auth0Client: Auth0Client,
    @Provided private val pairingCodeManager: PairingCodeManager,
    @Provided private val deviceCodeManager: DeviceCodeManager,
    @Provided private val userAccountWriter: UserAccountWriter,
    @Provided private val loginCoordinator: LoginCoordinator,
    @Provided private val environmentAccounts: EnvironmentAccounts,
    @Provided private val tokenRefreshScheduler: TokenRefreshScheduler,
    @Provided private val enrollmentRepository: EnrollmentRepository,
) : BaseViewModel<LoginViewState>(
    LoginViewState(
        environment = environmentAccounts.currentEnvironment
    )
) {

    /**
     * True when the companion is connected and able to offer login.
     * Bridged from [LoginCoordinator.isCompanionConnected]; debounced so that short-lived
     * connection changes don't briefly flip the value (see [COMPANION_AVAILABLE_DEBOUNCE]).
     */
    val companionLoginAvailable: StateFlow<Boolean> =
        loginCoordinator.isCompanionConnected
            .debounce(COMPANION_AVAILABLE_DEBOUNCE)
            .stateIn(viewModelScope, SharingStarted.Eagerly, initialValue = false)

    /**
     * This is the handle for the device-code collection coroutine. It is cleared by cancelLogin,
     * and a non-null active job blocks a relaunch.
     */
    private var collectionJob: Job? = null

    /**
     * In-flight enrollment coroutine, retained as a field so it can be cancelled by
     * [restartLogin] and so a second enrollment is not started while one is running.
     */
    private var enrollmentJob: Job? = null

    /**
     * Holds the [LoginResult.Success] while the enrollment decision is pending; published only
     * by [finishLogin]. Always cleared when published.
     */
    private var pendingSuccess: LoginResult.Success? = null

    /**
     * Coordinator states are collected for the life of the ViewModel, independent of the
     * device-code and keyboard jobs.
     */
    init {
        loginCoordinator.state
            .onEach { bridgeCoordinatorState(it) }
            .launchIn(viewModelScope)
    }

    /**
     * Initiates device-initiated companion login through [LoginCoordinator.startFromDevice].
     * State progression is handled by [bridgeCoordinatorState] via [init]'s collector.
     *
     * @return the result reported by [LoginCoordinator.startFromDevice].
     */
    suspend fun startCompanionLogin(): Boolean {
        log.i { "Device-initiated companion login triggered from on-device login screen" }
        // The result of this call is returned as-is. Progress arrives separately through the init
        // collector.
        return loginCoordinator.startFromDevice()
    }

    /**
     * Starts the Auth0 Authorization Code + PKCE login.
     *
     * Creates a pairing code first and passes it on to [Auth0Client.keyboardLogin]. Returns
     * early while a previous keyboard login is still active; a running device-code flow is
     * cancelled before the keyboard login starts.
     *
     * @param activity Host activity used to present the login.
     */
    fun launchKeyboardLogin(
        activity: android.app.Activity,
    ) {
        // Skip if a keyboard login is already running.
        if (keyboardLoginJob?.isActive == true) return
        // The keyboard and device-code flows each create their own pairing code. Stopping the
        // device-code collection keeps it from publishing a timeout or error over the keyboard
        // login's result.
        if (collectionJob?.isActive == true) {
            cancelLogin()
        }
        updateState { copy(deviceCodeFlowInfo = Loading) }
        log.d { "Starting keyboard login (Authorization Code + PKCE)" }

        keyboardLoginJob = viewModelScope.launch {
            // CancellationException is rethrown so that cancelling the job still stops the
            // coroutine. Other failures end the attempt with LoginResult.Error.
            val pairingCode = try {
                pairingCodeManager.createPairingCode()
            } catch (cancel: CancellationException) {
                throw cancel
            } catch (throwable: Throwable) {
                log.w(throwable) { "Pairing code creation failed, aborting keyboard login" }
                publishResult(LoginResult.Error)
                // The job is cleared here as well as on the normal path, so a failed attempt does
                // not leave a stale handle.
                keyboardLoginJob = null
                return@launch
            }

            auth0Client.keyboardLogin(activity, pairingCode)
                .onSuccess { tokenResponse ->
                    handleTokenSuccess(tokenResponse)
                }
                .onFailure { throwable ->
                    log.w(throwable) { "Keyboard login failed" }
                    // Maps a credential rejection and other failures to their own results.
                    publishResult(throwable.toKeyboardLoginFailure())
                }
            keyboardLoginJob = null
        }
    }

    fun launchDeviceCodeFlow() {
        // Idempotency guard: skip if already collecting.
        if (collectionJob != null && collectionJob?.isActive == true) return
        log.d { "Launching device code flow" }

        collectionJob = viewModelScope.launch {
            val pairingCode = try {
                pairingCodeManager.createPairingCode()
            } catch (cancel: CancellationException) {
                throw cancel
            } catch (throwable: Throwable) {
                log.w(throwable) { "Pairing code creation failed, aborting device-code login" }
                publishResult(LoginResult.Error)
                // collectionJob is not cleared on this path. It becomes inactive when the
                // coroutine returns, and the isActive guard then allows a relaunch.
                return@launch
            }
            // The manager runs in viewModelScope and not in collectionJob. That is why cancelLogin
            // has to reset the manager as well as cancel the collection.
            deviceCodeManager.start(
                scope = viewModelScope,
                timeout = TOTAL_LOGIN_TIME,
                pairingCode = pairingCode
            )

            // transformWhile forwards each state and stops after the first terminal one.
            deviceCodeManager.state.transformWhile { state ->
                emit(state)
                // The terminal state is emitted before the predicate returns false, so mapToUi
                // still receives it and publishes its result. Collection then ends and the job
                // completes.
                state !is DeviceCodeState.Terminal
            }.collect(::mapToUi)
        }
    }

    /** Maps a device-code state to the view state, or to a published result for terminal states. */
    private fun mapToUi(deviceState: DeviceCodeState) {
        when (deviceState) {
            is DeviceCodeState.Init -> updateState { copy(deviceCodeFlowInfo = Uninitialized) }
            is DeviceCodeState.Loading -> updateState { copy(deviceCodeFlowInfo = Loading) }
            is DeviceCodeState.Active ->
                updateState { copy(deviceCodeFlowInfo = Complete.withSuccess(deviceState.info)) }
            is DeviceCodeState.Refreshing ->
                updateState { copy(deviceCodeFlowInfo = Complete.withSuccess(deviceState.lastInfo)) }
            is DeviceCodeState.CodeError -> {
                log.w(deviceState.cause) { "Device code flow errored out" }
                publishResult(LoginResult.Error)
            }
            is DeviceCodeState.Success -> handleTokenSuccess(deviceState.token)
            is DeviceCodeState.LoginFailed -> {
                // Full detail to logs; screen sees only the mapped LoginResult.
                log.w { "Token poll error: ${deviceState.error} - ${deviceState.description}" }
                // The raw error and description go only to the log. The screen gets the mapped
                // LoginResult.
                publishResult(auth0LoginFailure(deviceState.error, deviceState.description))
            }
            is DeviceCodeState.TimedOut -> {
                log.w { "Login timed out after $TOTAL_LOGIN_TIME" }
                publishResult(LoginResult.TimedOut)
            }
        }
    }

    fun cancelLogin() {
        log.d { "Cancelling login" }
        // Reset the manager so its next start() launches a fresh flow.
        deviceCodeManager.reset()
        // The reference is cleared after cancelling so the launch guards see no job.
        collectionJob?.cancel()
        collectionJob = null
    }

    /**
     * Restarts the device-code flow in place: cancels the running jobs, resets the state to a
     * clean baseline and launches a fresh device-code flow.
     */
    fun restartLogin() {
        // cancelLogin runs first, so the old collection job is gone before launchDeviceCodeFlow
        // checks its guard. If it were still active, the guard would skip the relaunch.
        cancelLogin()
        // Cancel a stale enrollment so it cannot update the new attempt's state, and clear the
        // now-dead pending result.
        enrollmentJob?.cancel()
        enrollmentJob = null
        pendingSuccess = null
        // The whole view state is replaced rather than copied, so loginResult, enrollmentUiPrompt
        // and deviceCodeFlowInfo all return to their starting values. Without this, publishResult would
        // ignore everything from the new attempt.
        setCurrentState(LoginViewState(environment = environmentAccounts.currentEnvironment))
        launchDeviceCodeFlow()
    }

    /** Cancels the device-code collection and the keyboard-login job. */
    override fun onCleared() {
        super.onCleared()
        cancelLogin()
        // The keyboard job is cancelled only here, when the ViewModel is cleared. cancelLogin
        // alone leaves it running.
        keyboardLoginJob?.cancel()
        keyboardLoginJob = null
    }

    /** Parses the tokens, writes the user account and hands the success on to [completeLogin]. */
    private fun handleTokenSuccess(tokenResponse: Auth0TokenResponse) {
        log.d { "Token received, creating user account" }
        // A parse failure publishes Error and returns before any account is written. This way a
        // token that can't be parsed never creates an account.
        val claims = JwtParser.parse(
            accessToken = tokenResponse.accessToken,
            idToken = tokenResponse.idToken,
        ).getOrElse { throwable ->
            log.w(throwable) { "Failed to parse JWT from token response" }
            publishResult(LoginResult.Error)
            return
        }
        userAccountWriter.write(tokenResponse, claims)
            .onSuccess { success ->
                log.d { "Account write succeeded, scheduling corrective token refresh" }
                // The one-shot refresh is queued only after the account write succeeds.
                tokenRefreshScheduler.enqueueOneShot("com.sylera.account.user")
                completeLogin(
                    LoginResult.Success(
                        username = success.displayName?.value,
                        resultBundle = success.resultBundle
                    ),
                )
            }
            .onFailure { throwable ->
                log.w(throwable) { "Account write failed" }
                publishResult(LoginResult.Error)
            }
    }

    /**
     * Maps a [LoginState] emission from [LoginCoordinator] to a local result:
     * - [LoginState.Success]: completes the login with the resolved Account bundle.
     * - [LoginState.Failed]: publishes the mapped failure, if there is one.
     * - [LoginState.TimedOut]: publishes [LoginResult.TimedOut].
     * Other states are ignored.
     */
    private fun bridgeCoordinatorState(coordinatorState: LoginState) {
        when (coordinatorState) {
            is LoginState.Success -> {
                completeLogin(
                    LoginResult.Success(
                        username = coordinatorState.displayName?.value,
                        resultBundle = userAccountResultBundle(environmentAccounts.userAccountName())
                    )
                )
            }
            is LoginState.Failed -> {
                val failureResult = coordinatorState.reason.toLoginResultFailure()
                log.w { "Companion login failed: reason=${coordinatorState.reason}, result=$failureResult" }
                // A reason without a mapped result publishes nothing.
                if (failureResult != null) {
                    publishResult(failureResult)
                }
            }
            LoginState.TimedOut -> publishResult(LoginResult.TimedOut)
            else -> { /* Other states need no handling here. */ }
        }
    }

    /**
     * Holds [success] in [pendingSuccess] and resolves the enrollment decision before the
     * result is published. A success arriving while one is already held, being enrolled or
     * published is ignored.
     */
    private fun completeLogin(success: LoginResult.Success) {
        // Three guards keep a login to one success: a published result, a held success awaiting
        // enrollment, or a running enrollment job. Without the pending check, a companion success
        // arriving while the enrollment prompt is shown would start a second enrollment and
        // replace the held success.
        if (state.value.loginResult != null || pendingSuccess != null || enrollmentJob?.isActive == true) {
            log.d { "Login already completing; ignoring a second success" }
            return
        }
        // The success is held before the coroutine launches, so a second success in the same frame
        // already sees it and is ignored.
        pendingSuccess = success
        enrollmentJob = viewModelScope.launch {
            // When the decision is EnrollWithPrompt, this job ends after showing the prompt, while
            // pendingSuccess stays set. The prompt is left on screen until confirmEnrollment or
            // finishLogin is called from outside.
            when (val decision = enrollmentRepository.resolveDecision()) {
                EnrollmentDecision.NoAction -> finishLogin()
                is EnrollmentDecision.EnrollWithPrompt -> {
                    updateState {
                        copy(enrollmentUiPrompt = EnrollmentUiPrompt.Confirm(decision.offer))
                    }
                }
                is EnrollmentDecision.EnrollWithoutPrompt -> runEnrollment(decision.offer)
            }
        }
    }

    /** Runs the enrollment after the user confirms the prompt. */
    fun confirmEnrollment(offer: EnrollmentOffer) {
        // Reject a double-confirm so a rapid second tap cannot start a duplicate enrollment.
        if (enrollmentJob?.isActive == true) {
            log.d { "confirmEnrollment ignored — enrollment already in progress" }
            return
        }
        enrollmentJob = viewModelScope.launch { runEnrollment(offer) }
    }

    /** Publishes the held [LoginResult.Success] once the enrollment decision is done. */
    fun finishLogin() {
        // pendingSuccess is cleared before publishing, so a repeated finishLogin does nothing.
        // This happens both here and when it is called after a runEnrollment outcome.
        val held = pendingSuccess
        if (held == null) {
            log.d { "finishLogin with no held success; nothing to publish" }
            return
        }
        pendingSuccess = null
        publishResult(held)
    }

    /**
     * Publishes the final [LoginResult] exactly once, no-oping if a result is already set
     * (concurrent paths racing, or a late [finishLogin] after a fresh result).
     */
    private fun publishResult(result: LoginResult) {
        // The first result wins for the rest of the attempt. Only restartLogin clears it, by
        // replacing the whole view state, so every later error, timeout or success is dropped
        // here.
        if (state.value.loginResult != null) {
            log.d { "loginResult already set (${state.value.loginResult}); ignoring ${result::class.simpleName}" }
            return
        }
        updateState { copy(loginResult = result) }
    }

    /**
     * Enrolls, then acts on the [EnrollmentResult]:
     *
     * - [EnrollmentResult.Enrolled] — queues a refresh of all tokens and publishes the held Success.
     * - [EnrollmentResult.EnrolledElsewhere] — queues a one-shot device refresh and shows the
     *   enrolled-elsewhere prompt for the other workspace.
     * - [EnrollmentResult.NotPermitted] — shows the not-permitted prompt for the offered workspace.
     * - [EnrollmentResult.Unavailable] / [EnrollmentResult.Failed] — logs and publishes the held
     *   Success, continuing unenrolled.
     */
    private suspend fun runEnrollment(offer: EnrollmentOffer) {
        // The Submitting prompt replaces the Confirm prompt, so the screen can't offer the confirm
        // again while the enrollment runs.
        updateState { copy(enrollmentUiPrompt = EnrollmentUiPrompt.Submitting) }
        when (val outcome = enrollmentRepository.enroll(offer)) {
            EnrollmentResult.Enrolled -> {
                // On success every token refresh is queued, and then the held success is
                // published.
                tokenRefreshScheduler.enqueueAll()
                finishLogin()
            }
            is EnrollmentResult.EnrolledElsewhere -> {
                tokenRefreshScheduler.enqueueOneShot("com.sylera.account.device")
                updateState {
                    copy(enrollmentUiPrompt = EnrollmentUiPrompt.EnrolledElsewhere(outcome.workspaceName))
                }
            }
            EnrollmentResult.NotPermitted -> {
                updateState {
                    copy(enrollmentUiPrompt = EnrollmentUiPrompt.NotPermitted(offer.workspaceName))
                }
            }
            // Unavailable and Failed do not block the login. The held success is published without
            // enrollment.
            EnrollmentResult.Unavailable, EnrollmentResult.Failed -> {
                log.w { "Enrollment did not complete ($outcome); continuing unenrolled" }
                finishLogin()
            }
        }
    }

    companion object {
        private val log: KmLog = logging()
        /** The hard timeout for the device code login. */
        internal val TOTAL_LOGIN_TIME = 15.minutes

        /**
         * Debounce applied to [companionLoginAvailable] so short-lived connection changes
         * don't briefly flip the value.
         */
        private val COMPANION_AVAILABLE_DEBOUNCE = 500.milliseconds

    }

    /**
     * Handle for the active keyboard-login coroutine, retained so a second launch is ignored
     * while it runs and so [onCleared] can cancel it.
     */
    private var keyboardLoginJob: Job? = null
}
