package com.sylera.account

// Outcome of one device-token read — see [readDeviceToken]. A tri-state rather than a nullable so a caller can
// tell "not yet" (Provisioning) apart from "broken" (Unavailable).
sealed interface DeviceTokenRead {
    /**
     * Holds the raw token string as read, not the parsed claims.
     */
    data class Available(val jwt: String) : DeviceTokenRead

    // Retryable: there is no device account or no token for this environment yet.
    data class Provisioning(val reason: String) : DeviceTokenRead

    // NOT retryable: the token could not be read, does not parse, or has expired.
    data class Unavailable(
        val reason: String,
        val cause: Throwable? = null,
    ) : DeviceTokenRead
}
