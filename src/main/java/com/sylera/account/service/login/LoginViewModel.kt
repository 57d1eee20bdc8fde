package com.sylera.account.service.login

import com.auth0.android.authentication.AuthenticationException
import com.dorritix.shared.domain.model.login.FailReason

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
