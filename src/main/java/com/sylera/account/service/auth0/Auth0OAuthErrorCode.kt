package com.sylera.account.service.auth0

/**
 * OAuth error codes, each mapped to the `error` string used on the wire.
 */
enum class Auth0OAuthErrorCode(val wire: String) {

    AuthorizationPending("authorization_pending"),
    SlowDown("slow_down"),
    ExpiredToken("expired_token");

    companion object {
        /**
         * Returns null for any unlisted error string; matching is exact and case-sensitive.
         */
        fun fromWire(value: String): Auth0OAuthErrorCode? =
            entries.firstOrNull { it.wire == value }
    }
}
