/*
 * Maps each Environment to the hosts and client ids of its servers and builds the config that apps
 * read. Every URL is built through host, which joins a service name to the environment's domain
 * unless the HOST_PROPERTY system property is set, in which case that one host serves every
 * service and only the URL paths tell the services apart. The getters build new objects on each
 * call, so a change to the property affects every later read. configFor collects the tenant and
 * database values into one map and adds the assistant's server URLs only for the assistant's
 * package.
 */
package com.sylera.account.service.environment

import com.dorritix.common.KnownApplication
import com.dorritix.environmentbridge.Environment
import com.dorritix.environmentbridge.EnvironmentContract.ConfigKeys
import com.sylera.account.service.auth0.Auth0Tenant
import com.sylera.account.supabase.SupabaseConfig

/**
 * The servers of each [Environment]. Each service has its own host under the environment's
 * [domain]; the setting [HOST_PROPERTY] (a system property), when set, points every service of
 * every environment at that one host instead (a server on this machine, say).
 */
enum class EnvironmentDefinition(
    val environment: Environment,
    private val domain: String,
    private val clientId: String,
    private val deviceAccountClientId: String,
) {
    /**
     * Each entry gives the environment, the domain that service hosts are built under, the user
     * login client id and the device account client id, in that order.
     */
    DEV(Environment.DEV, "dev.ari-account.example", "ari-glasses-dev", "ari-device-dev"),
    STAGING(Environment.STAGING, "staging.ari-account.example", "ari-glasses-staging", "ari-device-staging"),
    PRODUCTION(Environment.PRODUCTION, "ari-account.example", "ari-glasses", "ari-device"),
    SDK(Environment.SDK, "sdk.ari-account.example", "ari-glasses-sdk", "ari-device-sdk");

    /**
     * The property is read on every call rather than once, and when it is set it replaces the
     * whole host, service part included.
     */
    private fun host(service: String): String = System.getProperty(HOST_PROPERTY) ?: "$service.$domain"

    /**
     * The audience is built from the domain rather than through host, so it stays the same when
     * HOST_PROPERTY points the services elsewhere.
     */
    val auth0Tenant: Auth0Tenant
        get() = Auth0Tenant(
            domain = host("auth"),
            clientId = clientId,
            deviceAccountClientId = deviceAccountClientId,
            audience = "https://api.$domain",
            deviceRegisterUrl = "https://${host("api")}/v1/devices/register",
        )

    /**
     * The anon key is derived from the environment id and does not depend on the host.
     */
    val supabaseConfig: SupabaseConfig
        get() = SupabaseConfig(
            environment = environment,
            url = "https://${host("db")}",
            anonKey = "anon-${environment.id}",
        )

    val subscriptionManagerUrl: String get() = "https://${host("subscriptions")}"

    /** The page where a user enters a device code. */
    val deviceCodeLoginUrl: String get() = "https://${host("login")}/activate"

    /**
     * The config that [packageName] reads through [EnvironmentProvider]: the keys shared by all
     * apps, and the assistant's servers for the assistant.
     */
    fun configFor(packageName: String): Map<String, String> = buildMap {
        // The tenant and the database config are each read once into a local, so all keys in the
        // map come from one build of each.
        val tenant = auth0Tenant
        put(ConfigKeys.AUTH0_DOMAIN, tenant.domain)
        put(ConfigKeys.AUTH0_AUDIENCE, tenant.audience)
        put(ConfigKeys.AUTH0_DEVICE_ACCOUNT_CLIENT_ID, tenant.deviceAccountClientId)
        put(ConfigKeys.DEVICE_REGISTER_URL, tenant.deviceRegisterUrl)
        val supabase = supabaseConfig
        put(ConfigKeys.SUPABASE_URL, supabase.url)
        // When the config has no functions URL of its own, the default path is appended to the
        // database URL.
        put(ConfigKeys.SUPABASE_FUNCTIONS_URL, supabase.functionsUrl ?: "${supabase.url}/functions/v1")
        put(ConfigKeys.SUPABASE_ANON_KEY, supabase.anonKey)
        // Only the assistant's package gets the server and config URLs; every other package gets
        // just the shared keys.
        if (packageName == KnownApplication.AriAssistant.packageName) {
            put(ConfigKeys.ARI_SERVER_URL, "https://${host("ari")}")
            put(ConfigKeys.ARI_CONFIG_URL, "https://${host("ari")}/config")
        }
    }

    companion object {
        /** The setting that points all services at one host, e.g. `localhost:8443`. */
        const val HOST_PROPERTY = "ari.environment.host"
    }
}
