package com.sylera.account.service.login

import kotlinx.serialization.Serializable

// Navigation route keys for the login flow.
object LoginRoutes {

    // Auth0 Universal Login.
    @Serializable
    object Auth0Login

    // Placeholder screen.
    @Serializable
    object ComingSoon

    // Voice login — connection to the companion phone.
    @Serializable
    object CompanionConnection

    // Voice login — status of the companion login.
    @Serializable
    object CompanionLoginStatus
}
