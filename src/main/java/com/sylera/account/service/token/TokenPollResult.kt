package com.sylera.account.service.token

/**
 * Result of polling the auth server's token endpoint.
 */
sealed interface TokenPollResult
