package com.sylera.account.service.auth0

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * Parsed OAuth2 error response エラーレスポンスのパース結果.
 */
@Serializable
data class Auth0ErrorResponse(
    val error: String,
    @SerialName("error_description")
    val errorDescription: String? = null
)
