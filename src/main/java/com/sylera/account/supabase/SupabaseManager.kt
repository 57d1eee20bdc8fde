@file:Suppress("INVISIBLE_MEMBER", "INVISIBLE_REFERENCE")
@file:OptIn(io.github.jan.supabase.annotations.SupabaseInternal::class)

package com.sylera.account.supabase

import android.accounts.AccountManager

import com.sylera.account.pollDeviceToken
import com.sylera.account.readDeviceToken
import com.diamondedge.logging.KmLogging
import com.diamondedge.logging.logging
import com.dorritix.coroutines.AppDispatchers
import com.dorritix.environmentbridge.Environment

import io.github.jan.supabase.SupabaseClient
import io.github.jan.supabase.createSupabaseClient
import io.github.jan.supabase.functions.Functions
import io.github.jan.supabase.functions.functions
import io.github.jan.supabase.postgrest.Postgrest
import io.github.jan.supabase.postgrest.postgrest
import io.ktor.client.engine.HttpClientEngine
import io.ktor.client.plugins.logging.LogLevel
import io.ktor.client.plugins.logging.Logger
import io.ktor.client.plugins.logging.Logging
import io.ktor.client.plugins.logging.LoggingFormat
import io.ktor.client.request.header
import io.ktor.client.statement.bodyAsText
import io.ktor.http.Headers
import io.ktor.http.HttpHeaders
import io.ktor.http.HttpMethod

import kotlin.time.Duration
import kotlin.time.DurationUnit
import kotlin.time.toDuration

import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock
import kotlinx.coroutines.withContext

/**
 * Owns one [SupabaseClient] per [Environment] and vends it to callers.
 *
 * - [deviceClient] uses the user's **device token** (set as the PostgREST `accessToken`). The token is
 *   fetched fresh from [AccountManager] on access — never stored.
 * - [invokeFunction] calls a Supabase Edge Function with a caller-supplied **JWT** passed as a
 *   per-request `Authorization` header.
 *
 * On an environment switch the existing client is closed and rebuilt. A non-null [httpEngine] replaces
 * the default engine, and [isDebug] installs a Ktor logging interceptor.
 */
class SupabaseManager(
    private val accountManager: AccountManager,
    private val configProvider: () -> SupabaseConfig,
    private val dispatchers: AppDispatchers,
    private val httpEngine: HttpClientEngine? = null,
    private val isDebug: Boolean = false,
) {
    /**
     * client and clientEnv are read and written only under clientMutex, and always change
     * together.
     */
    private var client: SupabaseClient? = null
    private var clientEnv: Environment? = null
    private val clientMutex = Mutex()

    /**
     * Returns the [SupabaseClient] for the current environment, rebuilding on environment change and
     * closing the old client. Built under [clientMutex] so concurrent callers share one client.
     */
    private suspend fun client(config: SupabaseConfig): SupabaseClient = clientMutex.withLock {
        // The cached client is reused only while its environment matches the config's; any
        // mismatch, including the first call with a null client, builds a new one.
        client?.takeIf { clientEnv == config.environment }
            ?: createClient(config).also {
                // The old client is closed only after the replacement is built, so a failure in
                // createClient leaves the previous client and environment in place.
                client?.close()
                client = it
                clientEnv = config.environment
            }
    }

    /**
     * A PostgREST client for device-scoped CRUD. The `accessToken` callback fetches the active account's
     * device token fresh from [AccountManager].
     */
    suspend fun deviceClient(): Postgrest = client(configProvider()).postgrest

    /**
     * Invokes Supabase Edge Function [functionName] with the JWT [jwt], passed explicitly as a
     * per-request `Authorization: Bearer` header.
     *
     * @return the raw response body (callers decode as needed).
     */
    suspend fun invokeFunction(
        functionName: String,
        jwt: String,
        method: HttpMethod = HttpMethod.Post,
        headers: Headers = Headers.Empty,
    ): String {
        val config = configProvider()
        val sb = client(config)
        val funcConfig = sb.functions.config
        return sb.functions.api.request(functionName) {
            this.method = HttpMethod.Post
            // The caller's method overrides the Post default set just above, so Post applies only
            // when no method is passed.
            this.method = method
            // Override the Authorization header with the caller-supplied JWT so it is sent for this
            // specific invocation.
            this.headers.set(HttpHeaders.Authorization, "Bearer $jwt")
            // Caller headers are appended after the Authorization header, so a caller-supplied
            // Authorization adds a second value rather than replacing the JWT.
            headers.forEach { name, values -> values.forEach { header(name, it) } }
            // Region header of the functions plugin, applied after the request setup above.
            header("x-region", funcConfig.defaultRegion.value)
        }.bodyAsText()
    }

    /**
     * Suspends until an active account has a device token, or [DEVICE_TOKEN_TIMEOUT] elapses. Uses the
     * shared [pollDeviceToken] poller; off-loads the blocking [readDeviceToken] call to
     * [dispatchers].IO.
     */
    private suspend fun awaitDeviceToken(env: Environment): String =
        withContext(dispatchers.IO) {
            pollDeviceToken(log, DEVICE_TOKEN_TIMEOUT) { accountManager.readDeviceToken(env) }
        }

    private fun createClient(config: SupabaseConfig): SupabaseClient =
        createSupabaseClient(config.url, config.anonKey) {
            install(Postgrest)
            install(Functions) {
                // Without functionsUrl the Functions plugin derives its endpoint from config.url.
                config.functionsUrl?.let { customUrl = it }
            }
            // Runs per request rather than once, so each call reads the device token current at
            // that moment and may suspend up to the timeout when no account has one yet.
            accessToken = { awaitDeviceToken(config.environment) }
            // The qualified name reads the constructor parameter; the unqualified httpEngine on
            // the left is the client builder's property.
            this@SupabaseManager.httpEngine?.let { httpEngine = it }
            httpConfig {
                if (isDebug) {
                    install(Logging) {
                        format = LoggingFormat.OkHttp
                        level = LogLevel.ALL
                        // Authorization values are masked in debug logs, since they carry the
                        // device token or caller JWT.
                        sanitizeHeader { header -> header == HttpHeaders.Authorization }
                        logger = object : Logger {
                            override fun log(message: String) {
                                // Messages are dropped unless debug logging is enabled at runtime,
                                // even when isDebug installed the interceptor.
                                if (KmLogging.isLoggingDebug) log.debugApi(log.tagName, message)
                            }
                        }
                    }
                }
            }
        }

    companion object {
        private val log = logging("SupabaseManager")
        private val DEVICE_TOKEN_TIMEOUT: Duration = 30.toDuration(DurationUnit.SECONDS)
    }
}
