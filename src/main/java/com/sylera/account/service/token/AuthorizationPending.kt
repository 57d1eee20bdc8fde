package com.sylera.account.service.token

/**
 * The user has not yet approved the login request.
 */
data object AuthorizationPending : TokenPollResult
