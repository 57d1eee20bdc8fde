/*
 * Sealed exception hierarchy for conversation failures; NetworkError and ParseError keep the
 * underlying throwable as cause, while HttpError carries its status code.
 */
package com.dorritix.shared.domain.model.errors

sealed class ConversationError(message: String) : Exception(message) {
    /**
     * Uses a fixed message when the cause has no message.
     */
    data class NetworkError(override val cause: Throwable) :
        ConversationError(cause.message ?: "Network error")

    data class HttpError(val statusCode: Int) : ConversationError("HTTP $statusCode")
    data class ParseError(override val cause: Throwable) : ConversationError("Failed to parse response")
    class Unauthorized : ConversationError("Authentication required")
}
