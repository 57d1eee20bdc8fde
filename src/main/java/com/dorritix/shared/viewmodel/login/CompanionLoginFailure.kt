package com.dorritix.shared.viewmodel.login

/**
 * Failure reasons for a companion login, held in CompanionLoginState.companionFailure, where null
 * means no failure.
 */
enum class CompanionLoginFailure {
    /**
     * The viewport companion wasnt logged into a SmartOps account
     */
    NotSupported,

    /**
     * The environment of the current viewport devices build variant doesnt match the viewport companions
     * build variant.
     */
    EnvironmentMismatch,

    SignInUndone
}
