/*
 * Computes the Subscription Manager base URL on each read, so later AppConfig changes take effect
 * at once.
 */
package com.dorritix.shared.config

/**
 * Subscription Manager base URL, switched by [AppConfig.environment].
 */
object SubscriptionManagerConfig {

    /**
     * A set companion.host replaces both environment hosts and is always reached over https.
     */
    val BASE_URL: String
        get() = AppConfig.hostOverride?.let { "https://$it" } ?: when (AppConfig.environment) {
            AppEnvironment.Production -> "https://subscription-manager.service.example"
            AppEnvironment.Dev -> "https://subscription-manager-dev.service.example"
        }
}
