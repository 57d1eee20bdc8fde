package com.dorritix.shared.viewmodel.login

/**
 * A sealed interface of side effects for the login screen.
 *
 */
sealed interface CompanionLoginEffect {
    /**
     * A [CompanionLoginEffect] used to indicate to the user that they should navigate
     * to the wifi setup.
     *
     */
    data object NavigateToWifiSetup : CompanionLoginEffect

    /**
     * A [CompanionLoginEffect] used to indicate to the user that they should navigate
     * to the login screen.
     *
     */
    data object NavigateToAppLogin : CompanionLoginEffect
}
