package com.sylera.account.service.token

/**
 * The device code expired before the user finished the login.
 */
data object ExpiredToken : TokenPollResult
