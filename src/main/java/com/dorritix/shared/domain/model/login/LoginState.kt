package com.dorritix.shared.domain.model.login

import com.dorritix.shared.domain.model.Redacted
import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * States of the device-code login.
 */
@Serializable
sealed class LoginState {

    /** No login running. */
    @Serializable
    @SerialName("idle")
    data object Idle : LoginState()

    /**
     * Device-code challenge ready; carries the login URL with the code embedded.
     * The URL is redacted in [toString].
     */
    @Serializable
    @SerialName("challenge_ready")
    data class ChallengeReady(
        @SerialName("verificationUriComplete")
        val deviceCodeLoginUrlWithCode: String,
    ) : LoginState() {
        override fun toString(): String =
            "ChallengeReady(deviceCodeLoginUrlWithCode=${Redacted(deviceCodeLoginUrlWithCode)})"
    }

    /** Waiting for the companion to confirm the login for [deviceName]. */
    @Serializable
    @SerialName("awaiting_companion_confirm")
    data class AwaitingCompanionConfirm(val deviceName: String) : LoginState()

    /** Waiting for the user identified by [displayName] and [email] to confirm on the device. */
    @Serializable
    @SerialName("awaiting_device_confirm")
    data class AwaitingDeviceConfirm(
        val displayName: Redacted,
        val email: Redacted,
    ) : LoginState()

    /**
     * Login completed.
     * Display name and email may be absent.
     */
    @Serializable
    @SerialName("success")
    data class Success(val displayName: Redacted?, val email: Redacted?) : LoginState()

    /** Login failed; [reason] is drawn from the [FailReason] taxonomy. */
    @Serializable
    @SerialName("failed")
    data class Failed(val reason: FailReason) : LoginState()

    /** Login timed out. */
    @Serializable
    @SerialName("timed_out")
    data object TimedOut : LoginState()

    /** Device has no internet connectivity. */
    @Serializable
    @SerialName("no_internet")
    data object NoInternet : LoginState()

    /** Login in progress. */
    @Serializable
    @SerialName("in_progress")
    data object InProgress : LoginState()
}

/**
 * Any state not excluded here, including one added later, counts as active.
 */
val LoginState.isActive: Boolean
    get() = this != LoginState.Idle &&
            this !is LoginState.Success &&
            this !is LoginState.Failed &&
            this != LoginState.TimedOut
