package com.sylera.account.service.auth0

/**
 * Auth0 and device registration config. [tokenUrl] and [deviceCodeUrl] are derived
 * from [domain]; [deviceRegisterUrl] is used as given.
 */
public data class Auth0Config(
    val domain: String,
    val clientId: String,
    val audience: String,
    val deviceRegisterUrl: String,
) {
    /**
     * Both URLs are rebuilt on each read from domain, which must be a bare host with no scheme or
     * trailing slash.
     */
    val tokenUrl: String get() = "https://$domain/oauth/token"
    val deviceCodeUrl: String get() = "https://$domain/oauth/device/code"
}
