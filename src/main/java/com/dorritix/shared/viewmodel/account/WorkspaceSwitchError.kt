package com.dorritix.shared.viewmodel.account

/**
 * Typed workspace-switch failure.
 */
sealed interface WorkspaceSwitchError {
    // The switch belongs to a different account; carries that account's email when known.
    data class DifferentAccount(val email: String?) : WorkspaceSwitchError

    /**
     * These carry no data; only DifferentAccount holds a value, and its email may be null.
     */
    data object NoLongerAMember : WorkspaceSwitchError
    data object SignInDisabled : WorkspaceSwitchError
    /**
     * Used for a switch failure that fits none of the other cases.
     */
    data object Unknown : WorkspaceSwitchError
}
