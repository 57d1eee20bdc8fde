package com.dorritix.shared.config

/**
 * Cross-platform app-config holder driven by the resolved [AppEnvironment].
 *
 * Defaults to [AppEnvironment.Production]; change it with [select].
 */
object AppConfig {

    var environment: AppEnvironment = AppEnvironment.Production
        private set

    /**
     * Readers such as SubscriptionManagerConfig.BASE_URL see the change on their next access.
     */
    fun select(environment: AppEnvironment) {
        this.environment = environment
    }

    /**
     * The host that the system property `companion.host` names, e.g. a stand-in on this machine:
     * when set, it serves every server of the environment.
     */
    val hostOverride: String? get() = System.getProperty("companion.host")
}
