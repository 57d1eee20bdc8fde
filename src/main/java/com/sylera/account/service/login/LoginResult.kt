package com.sylera.account.service.login

import android.os.Bundle
import com.dorritix.shared.domain.model.login.DenyReason

// Outcome of one login attempt. Success carries the username and the result Bundle handed back to
// AccountManager. Failure is split into Denied (Auth0 rejected the login) and the generic and
// phone-related failures.
sealed interface LoginResult {
    /**
     * username may be null; resultBundle is always present and is what LoginActivity passes on.
     */
    data class Success(
        val username: String?,
        val resultBundle: Bundle,
    ) : LoginResult

    /**
     * Sealed, so when-expressions over failures must cover every case listed here.
     */
    sealed interface Failure : LoginResult

    data class Denied(val reason: DenyReason) : Failure

    // Generic failure (network, internal error).
    data object Error : Failure

    // The companion phone could not be reached.
    data object PhoneUnreachable : Failure

    // The companion phone declined the login.
    data object PhoneDeclined : Failure

    // The companion phone didn't respond in time.
    data object TimedOut : Failure
}
