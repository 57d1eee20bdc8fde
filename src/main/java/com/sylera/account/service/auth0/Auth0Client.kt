package com.sylera.account.service.auth0

import android.app.Activity
import com.sylera.account.service.BuildConfig
import com.sylera.account.service.token.AuthorizationPending
import com.sylera.account.service.token.ExpiredToken
import com.sylera.account.service.token.NetworkError
import com.sylera.account.service.token.SlowDown
import com.sylera.account.service.token.TokenError
import com.sylera.account.service.token.TokenPollResult
import com.sylera.account.service.token.TokenSuccess
import com.auth0.android.Auth0
import com.auth0.android.provider.WebAuthProvider
import com.diamondedge.logging.logging
import com.dorritix.coroutines.AppDispatchers
import com.dorritix.networking.jsonClient
import io.ktor.client.HttpClient
import io.ktor.client.call.body
import io.ktor.client.plugins.ClientRequestException
import io.ktor.client.plugins.ServerResponseException
import io.ktor.client.request.bearerAuth
import io.ktor.client.request.post
import io.ktor.client.request.setBody
import io.ktor.client.statement.bodyAsText
import io.ktor.http.ContentType
import io.ktor.http.contentType
import java.io.IOException
import kotlin.time.Clock
import kotlin.time.Instant
import kotlinx.coroutines.withContext
import kotlinx.serialization.SerializationException
import kotlinx.serialization.json.Json

/** OAuth grant-type string for the device-code flow. */
public const val OAUTH_DEVICE_CODE_GRANT: String = "urn:ietf:params:oauth:grant-type:device_code"

/**
 * HTTP client for Auth0 token endpoint operations:
 *  - Password Realm Grant authentication
 *  - Refresh token grant
 *  - Device Authorization Flow (QR/TV flow)
 *  - Device code polling
 *
 * Config is resolved lazily at call time via [configProvider] — no startup validation.
 */
class Auth0Client(
    private val configProvider: () -> Auth0Config,
    private val dispatchers: AppDispatchers,
    private val httpClient: HttpClient = jsonClient(BuildConfig.DEBUG),
    private val clock: Clock = Clock.System,
) {
    /**
     * Authenticate user with username/password via Auth0 Password Realm Grant.
     */
    suspend fun authenticate(username: String, password: String): Result<Auth0TokenResponse> =
        withContext(dispatchers.IO) {
            // Config is read outside the try, so an exception from configProvider escapes to the
            // caller instead of becoming Result.failure.
            val config = configProvider()
            try {
                Result.success(
                    httpClient.post(config.tokenUrl) {
                        contentType(ContentType.Application.Json)
                        setBody(
                            Auth0PasswordRequest(
                                clientId = config.clientId,
                                username = username,
                                password = password,
                                audience = config.audience,
                            ),
                        )
                    }.body<Auth0TokenResponse>(),
                )
            } catch (e: kotlinx.coroutines.CancellationException) {
                // Cancellation is rethrown ahead of the Throwable catch below; otherwise
                // cancelling the caller would be reported as an ordinary failure and the coroutine
                // would keep running.
                throw e
            } catch (e: Throwable) {
                Result.failure(e)
            }
        }

    /**
     * Builds the OAuth scope: [DEFAULT_SCOPE], with `pairing:<code>` appended when a
     * [pairingCode] is given.
     */
    private fun buildScope(pairingCode: String?): String = if (pairingCode != null) {
        "$DEFAULT_SCOPE pairing:$pairingCode"
    } else {
        // A blank pairing code is not null, so "" still adds the "pairing:" scope entry.
        DEFAULT_SCOPE
    }

// ──────────────────────────────────────────────────────────────────────────────
// Keyboard-specific flows
// ──────────────────────────────────────────────────────────────────────────────

    /**
     * Interactive browser login for external / keyboard devices.
     *
     * Opens the Auth0-hosted login page in a Trusted Web Activity on [activity] and awaits
     * the redirect hand-off via the `app` custom scheme. The login request is configured with:
     *  - **`prompt=login`** — forces a fresh credential prompt, even if Auth0 has an existing
     *    session cookie, so the user can explicitly select which Auth0 account to sign in with.
     *  - the scope built from [pairingCode] and the configured audience.
     *
     * The SDK credentials are mapped into an [Auth0TokenResponse]. Coroutine cancellation is
     * rethrown; any other failure is returned as [Result.failure].
     */
    @Suppress("TooGenericExceptionCaught")
    suspend fun keyboardLogin(activity: Activity, pairingCode: String? = null): Result<Auth0TokenResponse> = try {
        // Config is read before anything else, so a configProvider exception is also returned as
        // Result.failure.
        val config = configProvider()
        val auth0 = Auth0(
            clientId = config.clientId,
            domain = config.domain,
        )

        val scope = buildScope(pairingCode)

        // Unlike the other calls, this runs on the caller's context with no switch to the IO
        // dispatcher, because await needs the activity to launch the browser.
        val credentials = WebAuthProvider.login(auth0)
            .withTrustedWebActivity()
            .withScheme("app")
            .withAudience(config.audience)
            .withScope(scope)
            // Force a fresh login prompt so the user can explicitly select / change
            // which Auth0 account is used, even if Auth0 has an existing session cookie.
            .withParameters(mapOf("prompt" to "login"))
            .await(activity)

        Result.success(
            Auth0TokenResponse(
                credentials.accessToken,
                (Instant.fromEpochMilliseconds(credentials.expiresAt.time) - clock.now())
                    .inWholeSeconds,
                credentials.refreshToken,
                credentials.idToken,
            ),
        )
    } catch (e: kotlinx.coroutines.CancellationException) {
        // Without this rethrow, cancelling the coroutine while the browser flow is open would
        // surface as Result.failure.
        throw e
    } catch (e: Throwable) {
        Result.failure(e)
    }

    /**
     * Exchange [refreshToken] for new tokens using the OAuth2 `refresh_token` grant.
     *
     * When [deviceJwt] is given it is sent along with the refresh request.
     */
    suspend fun refreshToken(refreshToken: String, deviceJwt: String? = null): Result<Auth0TokenResponse> =
        withContext(dispatchers.IO) {
            // As in authenticate, a configProvider exception is thrown, not wrapped.
            val config = configProvider()
            try {
                Result.success(
                    httpClient.post(config.tokenUrl) {
                        contentType(ContentType.Application.Json)
                        // Exactly one body is set: the device-JWT variant when deviceJwt is
                        // present, else the plain refresh request.
                        if (deviceJwt != null) {
                            setBody(
                                Auth0RefreshDeviceJwtRequest(
                                    clientId = config.clientId,
                                    refreshToken = refreshToken,
                                    deviceJwt = deviceJwt,
                                ),
                            )
                        } else {
                            setBody(
                                Auth0RefreshRequest(
                                    clientId = config.clientId,
                                    refreshToken = refreshToken,
                                ),
                            )
                        }
                    }.body<Auth0TokenResponse>(),
                )
            } catch (e: kotlinx.coroutines.CancellationException) {
                throw e
            } catch (e: Throwable) {
                Result.failure(e)
            }
        }

    /**
     * POST to the device-register endpoint, passing [iotHubJwt] as a `Bearer` token.
     */
    suspend fun registerDevice(iotHubJwt: String): Result<DeviceRegisterResponse> = withContext(dispatchers.IO) {
        // As in authenticate, a configProvider exception is thrown, not wrapped.
        val config = configProvider()
        try {
            Result.success(
                httpClient.post(config.deviceRegisterUrl) {
                    contentType(ContentType.Application.Json)
                    // The request carries only the bearer header. The JSON content type is
                    // declared even though no body is set.
                    bearerAuth(iotHubJwt)
                }.body<DeviceRegisterResponse>(),
            )
        } catch (e: kotlinx.coroutines.CancellationException) {
            throw e
        } catch (e: Throwable) {
            Result.failure(e)
        }
    }

// ──────────────────────────────────────────────────────────────────────────────
// Device Authorization Flow (RFC 8628)
// ──────────────────────────────────────────────────────────────────────────────

    /**
     * Request a device code from Auth0 to initiate the Device Authorization Flow.
     *
     * POSTs to [Auth0Config.deviceCodeUrl] with the configured [Auth0Config.clientId],
     * the scope built from [pairingCode], and [Auth0Config.audience]. Returns the device
     * code and user code needed to display the QR code and begin polling.
     */
    suspend fun requestDeviceCode(pairingCode: String? = null): Result<Auth0DeviceCodeResponse> = withContext(dispatchers.IO) {
        // As in authenticate, a configProvider exception is thrown, not wrapped.
        val config = configProvider()
        try {
            Result.success(
                httpClient.post(config.deviceCodeUrl) {
                    contentType(ContentType.Application.Json)
                    setBody(
                        Auth0DeviceCodeRequest(
                            clientId = config.clientId,
                            scope = buildScope(pairingCode),
                            audience = config.audience,
                        ),
                    )
                }.body<Auth0DeviceCodeResponse>(),
            )
        } catch (e: kotlinx.coroutines.CancellationException) {
            throw e
        } catch (e: Throwable) {
            Result.failure(e)
        }
    }

    /**
     * Poll Auth0 for an access token by exchanging the [deviceCode] obtained
     * from [requestDeviceCode].
     *
     * Unlike [runCatching][kotlin.runCatching], this function lets
     * [kotlinx.coroutines.CancellationException] propagate so the polling coroutine
     * shuts down cleanly.
     */
    suspend fun pollForToken(deviceCode: String): TokenPollResult = withContext(dispatchers.IO) {
        // A configProvider exception escapes pollForToken instead of becoming a TokenPollResult.
        val config = configProvider()
        try {
            // Non-2xx responses reach the catch blocks as ClientRequestException or
            // ServerResponseException only if the client validates response status; otherwise an
            // error body would fail as a SerializationException.
            val response: Auth0TokenResponse = httpClient.post(config.tokenUrl) {
                contentType(ContentType.Application.Json)
                setBody(
                    Auth0DeviceCodeTokenRequest(
                        clientId = config.clientId,
                        deviceCode = deviceCode,
                    ),
                )
            }.body()
            TokenSuccess(response)
        } catch (e: ClientRequestException) {
            // 4xx: RFC 8628 error responses (authorization_pending, slow_down,
            // expired_token, ...) are parsed from the response body.
            parseTokenError(e.response.bodyAsText())
        } catch (e: ServerResponseException) {
            // 5xx — server fault, treated as transient.
            log.w(e) { "Auth0 5xx during pollForToken (${e.response.status}) — treating as transient" }
            // The HTTP status is folded into the message, so a 503 becomes "server_error_503";
            // NetworkError marks this as transient, unlike the TokenError results below.
            NetworkError(e.response.status.value.let { "server_error_$it" })
        } catch (e: IOException) {
            log.w(e) { "Network IO error during pollForToken — treating as transient" }
            NetworkError(e.message)
        } catch (e: SerializationException) {
            // The 200 body shape is unexpected; surfaced as a terminal TokenError.
            log.e(e) { "Auth0 token response shape unexpected — terminal error" }
            // A SerializationException here can only come from decoding a 2xx body, since 4xx and
            // 5xx are caught above as ClientRequestException and ServerResponseException.
            TokenError("response_parse_failure", e.message)
        } catch (e: kotlinx.coroutines.CancellationException) {
            // Propagate cancellation so the polling coroutine shuts down cleanly.
            throw e
        } catch (e: Throwable) {
            // Defensive fallback: any other error is terminal.
            log.e(e) { "Unexpected error during pollForToken" }
            // Any failure not matched above is terminal, so polling stops instead of retrying.
            TokenError("unexpected", e.message)
        }
    }

    companion object {
        /**
         * OAuth scope requested for end-user sign-in flows.
         */
        const val DEFAULT_SCOPE = "openid profile email offline_access"

        private val log = logging("Auth0Client")
        /**
         * This is a separate Json instance from the one configured in httpClient, so error parsing
         * stays lenient whatever that client's settings are.
         */
        private val lenientJson = Json { ignoreUnknownKeys = true }

        /**
         * Parse a 4xx Auth0 error response body into a [TokenPollResult].
         *
         * Known RFC 8628 codes map to their dedicated results; other codes become a
         * [TokenError], and an unparseable body is wrapped as `TokenError("unknown")`.
         */
        internal fun parseTokenError(body: String): TokenPollResult {
            val errorResponse = try {
                // Unknown keys are ignored so that extra fields in an Auth0 error body do not turn
                // a recognisable error code into "unknown".
                lenientJson.decodeFromString(Auth0ErrorResponse.serializer(), body)
            } catch (e: SerializationException) {
                log.w(e) { "Auth0 error body unparseable — wrapping as TokenError(\"unknown\")" }
                // The raw body is kept as the description, so a non-JSON error page is still
                // visible to the caller.
                return TokenError(error = "unknown", description = body)
            }

            return when (Auth0OAuthErrorCode.fromWire(errorResponse.error)) {
                Auth0OAuthErrorCode.AuthorizationPending -> AuthorizationPending
                Auth0OAuthErrorCode.SlowDown -> SlowDown
                // Only the three RFC 8628 polling codes get dedicated results; a null from
                // fromWire means the wire code is unknown here and is kept verbatim in the
                // TokenError below.
                Auth0OAuthErrorCode.ExpiredToken -> ExpiredToken
                null -> TokenError(
                    error = errorResponse.error,
                    description = errorResponse.errorDescription,
                )
            }
        }
    }
}
