/*
 * Derives the sign-in endpoints and the Supabase function endpoints from the app's environment, or
 * from a host override, and recomputes them on every read.
 */
package com.dorritix.shared.auth

import com.dorritix.shared.config.AppConfig
import com.dorritix.shared.config.AppEnvironment

/**
 * The sign-in tenant of [AppConfig.environment], or of [AppConfig.hostOverride].
 */
object Auth0Config {
    /** The tenant's host name; a port that the setting gives is kept in the endpoint URLs only. */
    val DOMAIN: String
        get() = AppConfig.hostOverride?.substringBefore(':') ?: when (AppConfig.environment) {
            // when must cover every AppEnvironment, so a new environment needs a host here and in
            // SupabaseConfig.
            AppEnvironment.Production -> "login.service.example"
            AppEnvironment.Dev -> "login-dev.service.example"
        }
    /**
     * Keeps the override whole: an override of host:8443 gives DOMAIN host but endpoints under
     * host:8443. With no override, it equals DOMAIN.
     */
    private val AUTHORITY: String get() = AppConfig.hostOverride ?: DOMAIN
    const val CLIENT_ID = "companion-app"
    val DISCOVERY_URI: String get() = "https://$AUTHORITY/.well-known/openid-configuration"
    val TOKEN_ENDPOINT: String get() = "https://$AUTHORITY/oauth/token"
    val USERINFO_ENDPOINT: String get() = "https://$AUTHORITY/userinfo"
}

/**
 * Supabase's edge functions of [AppConfig.environment], or of [AppConfig.hostOverride].
 */
object SupabaseConfig {
    /**
     * Unlike DOMAIN, this uses the override with its port.
     */
    val FUNCTIONS_URL: String
        get() = "https://" + (AppConfig.hostOverride ?: when (AppConfig.environment) {
            AppEnvironment.Production -> "data.service.example"
            AppEnvironment.Dev -> "data-dev.service.example"
        }) + "/functions/v1"
    const val ANON_KEY = "companion-anon-key"
}
