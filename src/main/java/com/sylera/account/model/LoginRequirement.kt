package com.sylera.account.model

/**
 * Describes the login state required for a request.
 */
sealed interface LoginRequirement {
    /** No login required — request proceeds without user context. */
    data object None : LoginRequirement

    /** A logged-in user must be present. */
    data object User : LoginRequirement
}
