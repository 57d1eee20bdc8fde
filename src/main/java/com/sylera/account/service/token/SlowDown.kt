package com.sylera.account.service.token

/**
 * The auth server asked the client to slow down polling.
 */
data object SlowDown : TokenPollResult
