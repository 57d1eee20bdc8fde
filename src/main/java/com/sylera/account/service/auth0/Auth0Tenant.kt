package com.sylera.account.service.auth0

/**
 * Holds the Auth0 configuration shared across the application clients in a single tenant.
 * Call [forUser] for the user application or [forDeviceAccount] for the device account
 * application.
 *
 * @param domain The Auth0 tenant domain.
 * @param clientId The user-facing Auth0 application client ID.
 * @param deviceAccountClientId The device account Auth0 application client ID.
 * @param audience The Auth0 API audience identifier.
 * @param deviceRegisterUrl The device registration URL.
 */
public data class Auth0Tenant(
    val domain: String,
    val clientId: String,
    val deviceAccountClientId: String,
    val audience: String,
    val deviceRegisterUrl: String,
) {
    /** Returns an [Auth0Config] bound to the user-facing application. */
    public fun forUser(): Auth0Config = toConfig(clientId)

    /** Returns an [Auth0Config] bound to the device account application. */
    public fun forDeviceAccount(): Auth0Config = toConfig(deviceAccountClientId)

    /**
     * The clientId parameter shadows the property of the same name, so the config always takes the
     * ID passed by the caller; domain, audience and deviceRegisterUrl are shared by both
     * applications in the tenant.
     */
    private fun toConfig(clientId: String): Auth0Config =
        Auth0Config(
            domain = domain,
            clientId = clientId,
            audience = audience,
            deviceRegisterUrl = deviceRegisterUrl,
        )
}
