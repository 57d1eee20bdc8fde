package com.sylera.account.service.token

/**
 * A network-level error occurred while polling.
 */
internal data class NetworkError(val cause: String?) : TokenPollResult
