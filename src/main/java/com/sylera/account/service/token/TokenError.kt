package com.sylera.account.service.token

/**
 * The token endpoint answered with an error code and an optional description.
 */
internal data class TokenError(val error: String, val description: String?) : TokenPollResult
