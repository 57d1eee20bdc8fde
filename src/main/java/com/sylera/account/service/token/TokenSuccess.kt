package com.sylera.account.service.token

import com.sylera.account.service.auth0.Auth0TokenResponse

/**
 * Successful token response.
 */
data class TokenSuccess(val response: Auth0TokenResponse) : TokenPollResult
