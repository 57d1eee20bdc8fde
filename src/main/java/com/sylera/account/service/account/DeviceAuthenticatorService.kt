package com.sylera.account.service.account

/**
 * Bound service through which AccountManager reaches the device account authenticator.
 */
class DeviceAuthenticatorService : AccountAuthenticatorService()
