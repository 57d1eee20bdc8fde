package com.sylera.account

import com.sylera.account.model.JwtClaims

/**
 * AriOSAccountManager provides the account state together with the device and user tokens.
 */
public interface AriOSAccountManager : AccountStateSource {
    /**
     * Unlike awaitDeviceToken, this makes no promise to wait until a token exists.
     */
    public suspend fun getDeviceToken(): String?

    /**
     * Suspends until the device token is available.
     */
    @Throws(DeviceTokenUnavailableException::class)
    public suspend fun awaitDeviceToken(): String

    public suspend fun getAccessToken(): String?

    public suspend fun getClaims(): JwtClaims?
}
