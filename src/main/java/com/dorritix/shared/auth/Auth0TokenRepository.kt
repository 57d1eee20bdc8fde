package com.dorritix.shared.auth

import com.diamondedge.logging.logging
import com.dorritix.shared.config.AppConfig
import com.dorritix.shared.utils.CStateFlow
import com.russhwolf.settings.Settings
import io.ktor.client.HttpClient
import io.ktor.client.HttpClientConfig
import io.ktor.client.plugins.HttpTimeout
import io.ktor.client.plugins.contentnegotiation.ContentNegotiation
import io.ktor.client.request.bearerAuth
import io.ktor.client.request.forms.submitForm
import io.ktor.client.request.get
import io.ktor.client.statement.HttpResponse
import io.ktor.client.statement.bodyAsText
import io.ktor.http.ContentType
import io.ktor.http.ContentTypeMatcher
import io.ktor.http.ParametersBuilder
import io.ktor.http.isSuccess
import io.ktor.serialization.kotlinx.KotlinxSerializationConverter
import java.util.Locale
import java.util.concurrent.CancellationException
import kotlin.time.Duration.Companion.seconds
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.datetime.Clock
import kotlinx.serialization.decodeFromString
import kotlinx.serialization.json.Json
import org.publicvalue.multiplatform.oidc.DefaultOpenIdConnectClient
import org.publicvalue.multiplatform.oidc.OpenIdConnectClientConfig
import org.publicvalue.multiplatform.oidc.appsupport.CodeAuthFlowFactory

class Auth0TokenRepository(
    private val authFlowFactory: CodeAuthFlowFactory,
    private val settings: Settings,
    httpClient: HttpClient,
    private val mockMode: Boolean = false
) {
    companion object {
        private const val MOCK_TOKEN = "mock-access-token-for-testing"
        private val log = logging()

        private val MOCK_USER = Auth0User(
            sub = "auth0|mock-user-123",
            name = "Test User",
            email = "test@mock-tenant.example",
            picture = null
        )

        private val MOCK_DELAY = 1.seconds

        // Bounded timeouts for the auth requests.
        private val AUTH_REQUEST_TIMEOUT = 20.seconds
        private val AUTH_CONNECT_TIMEOUT = 10.seconds
        private val AUTH_SOCKET_TIMEOUT  = 20.seconds

        // HTTP statuses that mean Auth0 refused the refresh token.
        private val CLIENT_ERROR_RANGE = 400..499

        // Registers the JSON converter for any response Content-Type, so
        // bodies are decoded as JSON whatever type the server declares.
        private fun installPermissiveJson(config: HttpClientConfig<*>, json: Json) {
            config.install(ContentNegotiation) {
                register(
                    contentTypeToSend = ContentType.Application.Json,
                    converter = KotlinxSerializationConverter(json),
                    contentTypeMatcher = object : ContentTypeMatcher {
                        override fun contains(contentType: ContentType): Boolean = true
                    }
                ) { }
            }
        }

        private fun installAuthTimeouts(config: HttpClientConfig<*>) {
            config.install(HttpTimeout) {
                requestTimeoutMillis = AUTH_REQUEST_TIMEOUT.inWholeMilliseconds
                connectTimeoutMillis = AUTH_CONNECT_TIMEOUT.inWholeMilliseconds
                socketTimeoutMillis  = AUTH_SOCKET_TIMEOUT.inWholeMilliseconds
            }
        }
    }

    private val json = Json {
        ignoreUnknownKeys = true
        isLenient = true
    }

    private val oidcClient = DefaultOpenIdConnectClient(
        config = OpenIdConnectClientConfig(
            discoveryUri = Auth0Config.DISCOVERY_URI,
            clientId = Auth0Config.CLIENT_ID,
            scope = "openid profile email offline_access",
            redirectUri = "companionapp://auth0-callback/",
        ),
        // Permissive JSON negotiation plus bounded timeouts for the OIDC client.
        httpClient = httpClient.config {
            installAuthTimeouts(this)
            installPermissiveJson(this, Json {
                explicitNulls = false
                ignoreUnknownKeys = true
            })
        }
    )

    // Client for Auth0's token and userinfo endpoints: bounded timeouts and
    // the lenient JSON config.
    private val tokenHttpClient: HttpClient = httpClient.config {
        installAuthTimeouts(this)
        installPermissiveJson(this, json)
    }

    private val _authState = MutableStateFlow<Auth0AuthState>(Auth0AuthState.Loading)
    val authState: CStateFlow<Auth0AuthState> = CStateFlow(_authState)

    init {
        loadStoredSession()
    }

    private fun loadStoredSession() {
        // A missing environment stamp is read as "Production", so a session stored without the
        // stamp is kept only when running Production and cleared in any other environment.
        val storedEnv = settings.getStringOrNull("auth0_session_environment") ?: "Production"
        val currentEnv = AppConfig.environment.name
        if (storedEnv != currentEnv) {
            // A session minted for another environment is cleared rather than reused.
            log.i { "Stored session was issued for $storedEnv, now running $currentEnv - clearing it so the next sign-in uses the right tenant" }
            clearStoredSession()
            return
        }

        val accessToken = settings.getStringOrNull("auth0_access_token")
        val sub = settings.getStringOrNull("auth0_user_sub")

        // Both the access token and the subject must be present to restore a session; name, email
        // and picture may be absent and stay null. A refresh token is not required here.
        if (accessToken != null && sub != null) {
            val user = Auth0User(
                sub = sub,
                name = settings.getStringOrNull("auth0_user_name"),
                email = settings.getStringOrNull("auth0_user_email"),
                picture = settings.getStringOrNull("auth0_user_picture")
            )
            log.d { "Restored Auth0 session for ${user.sub}" }
            _authState.value = Auth0AuthState.Authenticated(user = user, accessToken = accessToken)
        } else {
            log.d { "No stored Auth0 session" }
            _authState.value = Auth0AuthState.NotAuthenticated
        }
    }

    // Runs the Auth0 PKCE browser flow for one IdP connection and persists
    // the result.
    private suspend fun browserLogin(
        connection: String,
        prompt: String? = null,
        workspaceId: String? = null,
        expectedEmail: String? = null
    ): Auth0User {
        log.d { "Starting Auth0 PKCE flow on '$connection'" }
        val authFlow = authFlowFactory.createAuthFlow(oidcClient)

        val tokenResponse = authFlow.getAccessToken({
            // Audience selects the API the access token is issued for;
            // connection pins the login page to one IdP. prompt and the
            // workspace login_hint are only sent when given.
            parameters.append("audience", "https://audience.example")
            parameters.append("connection", connection)
            if (prompt != null) parameters.append("prompt", prompt)
            if (workspaceId != null) parameters.append("login_hint", "workspace:$workspaceId")
        })
        log.d { "Auth0 PKCE flow completed, fetching user info" }

        val accessToken = tokenResponse.access_token
        val user = fetchUserInfo(accessToken)

        // The identity check runs before anything is persisted, so a mismatched account leaves the
        // stored session and auth state untouched.
        requireExpectedIdentity(expectedEmail, user)
        persistTokens(accessToken, tokenResponse.refresh_token)
        persistUser(user)

        _authState.value = Auth0AuthState.Authenticated(user = user, accessToken = accessToken)
        log.d { "Auth0 login complete for ${user.sub}" }
        return user
    }

    // Rejects a sign-in whose account e-mail differs (case-insensitively)
    // from the expected one; no check when no e-mail is expected.
    private fun requireExpectedIdentity(expectedEmail: String?, user: Auth0User) {
        // Both sides are trimmed and lowercased with Locale.ROOT so the comparison does not depend
        // on the device locale; an expected value that is blank after trimming disables the check.
        val expected = expectedEmail?.trim()?.lowercase(Locale.ROOT)
        if (expected.isNullOrEmpty()) return
        val actual = user.email?.trim()?.lowercase(Locale.ROOT)
        // A user with no email never matches a non-empty expected email, so that sign-in is
        // rejected.
        if (actual == expected) return
        log.e { "Login returned a different account than the one that started it" }
        throw UnexpectedAccountException(expectedEmail, user.email)
    }

    // Sign-in entry point. Runs the interactive Auth0 PKCE flow, or the mock
    // login in mock mode. Cancellation propagates; other failures are
    // returned as a failed Result.
    suspend fun authenticate(workspaceId: String? = null, expectedEmail: String? = null): Result<Auth0User> =
        try {
            Result.success(
                if (mockMode) {
                    mockLogin("Auth0")
                } else {
                    // prompt=login is sent when a workspace is given or the user explicitly logged
                    // out; otherwise no prompt is sent and Auth0 may reuse an existing browser
                    // session silently.
                    val prompt = if (workspaceId == null && !hasExplicitLogoutFlag(settings)) null else "login"
                    // The explicit-logout flag is cleared only after the browser login and
                    // identity check succeed, so a failed or cancelled sign-in keeps forcing
                    // prompt=login next time.
                    browserLogin("bc-idp", prompt, workspaceId, expectedEmail).also { clearExplicitLogoutFlag(settings) }
                }
            )
        } catch (e: CancellationException) {
            // Rethrown for the same reason as in refreshAccessToken: wrapping cancellation would
            // let a cancelled coroutine carry on.
            throw e
        } catch (e: Throwable) {
            Result.failure(e)
        }

    // Refreshes the access token when it expires within minValiditySeconds.
    // Returns true only if a refresh ran and succeeded.
    suspend fun ensureFreshAccessToken(minValiditySeconds: Long = 600): Boolean {
        val current = _authState.value as? Auth0AuthState.Authenticated ?: return false
        // A token whose exp claim cannot be read is treated as needing no refresh, and false is
        // returned.
        val exp = decodeJwtExpirySeconds(current.accessToken) ?: return false
        // Example: exp = 1000, now = 700 gives remaining = 300; with the default 600 that is at or
        // below the threshold, so a refresh runs. A token already expired gives a negative
        // remaining and also refreshes.
        val remaining = exp - Clock.System.now().epochSeconds
        // A remaining time exactly equal to minValiditySeconds still triggers a refresh.
        if (remaining > minValiditySeconds) return false
        log.i { "Access token expires in ${remaining}s; refreshing proactively" }
        return refreshAccessToken().isSuccess
    }

    // Reads the `exp` claim from the access token.
    private fun decodeJwtExpirySeconds(jwt: String): Long? = JwtPayload.long(jwt, "exp")

    suspend fun refreshAccessToken(): Result<String> =
        try {
            val refreshToken = settings.getStringOrNull("auth0_refresh_token")
                ?: throw IllegalStateException("No refresh token stored")

            log.d { "Refreshing Auth0 access token" }

            // Refresh-token grant posted as a form to the token endpoint.
            val formParams = ParametersBuilder().apply {
                append("grant_type", "refresh_token")
                append("client_id", Auth0Config.CLIENT_ID)
                append("refresh_token", refreshToken)
            }.build()

            val response = tokenHttpClient.submitForm(
                url = Auth0Config.TOKEN_ENDPOINT,
                formParameters = formParams,
            )
            // The body is read before the status check so it is available for decoding once the
            // status proves successful.
            val body = response.bodyAsText()
            log.d { "Auth0 refresh response status: ${response.status}" }

            // Check the status before decoding so an error body surfaces as
            // an HTTP failure.
            if (!response.status.isSuccess()) {
                // Only a 4xx means Auth0 refused the refresh token; sign out
                // then. Other failures keep the session.
                if (response.status.value in CLIENT_ERROR_RANGE) {
                    log.e { "Auth0 refused the refresh token (${response.status}); signing out" }
                    // logout() also sets the explicit-logout flag, so the next sign-in is forced
                    // to prompt=login.
                    logout()
                    throw IllegalStateException("Refresh token rejected by Auth0: ${response.status}")
                }
                log.w { "Auth0 refresh failed with ${response.status}; keeping session" }
                // A 5xx or other non-4xx failure leaves stored tokens and auth state unchanged so
                // a later retry can still use the refresh token.
                throw IllegalStateException("Auth0 refresh failed: ${response.status}")
            }

            val tokenResponse = json.decodeFromString<Auth0TokenResponse>(body)
            val newAccessToken = tokenResponse.accessToken

            // Keep the existing refresh token if Auth0 didn't return a new one
            persistTokens(newAccessToken, tokenResponse.refreshToken ?: refreshToken)

            val currentState = _authState.value
            // Auth state is updated only if still authenticated, so a logout that raced this
            // refresh is not undone in memory; the tokens were nevertheless persisted just above.
            if (currentState is Auth0AuthState.Authenticated) {
                _authState.value = currentState.copy(accessToken = tokenResponse.accessToken)
            }

            log.d { "Auth0 token refreshed" }
            Result.success(tokenResponse.accessToken)
        } catch (e: CancellationException) {
            throw e
        } catch (e: Throwable) {
            Result.failure(e)
        }

    fun logout() {
        log.d { "Auth0 logout, clearing stored session" }
        clearStoredSession()
        // Makes the next browser sign-in pass prompt=login; cleared once
        // that sign-in succeeds (see authenticate()).
        setExplicitLogoutFlag(settings)
    }

    /**
     * Removes every session key including the environment stamp, so after this loadStoredSession
     * treats a later launch as having no session.
     */
    private fun clearStoredSession() {
        settings.remove("auth0_access_token")
        settings.remove("auth0_refresh_token")
        settings.remove("auth0_user_sub")
        settings.remove("auth0_user_name")
        settings.remove("auth0_user_email")
        settings.remove("auth0_user_picture")
        settings.remove("auth0_session_environment")
        _authState.value = Auth0AuthState.NotAuthenticated
    }

    private suspend fun mockLogin(method: String): Auth0User {
        log.d { "MOCK Auth0 login via $method" }
        // Simulates network latency; the mock path persists tokens and user exactly like a real
        // login so restore on next launch behaves the same.
        delay(MOCK_DELAY)

        persistTokens(MOCK_TOKEN, "mock-refresh-token")
        persistUser(MOCK_USER)

        _authState.value = Auth0AuthState.Authenticated(user = MOCK_USER, accessToken = MOCK_TOKEN)
        log.d { "MOCK Auth0 login complete: ${MOCK_USER.email}" }
        return MOCK_USER
    }

    private suspend fun fetchUserInfo(accessToken: String): Auth0User {
        log.d { "Fetching Auth0 user info" }
        // Userinfo request with the access token as Bearer auth.
        val response: HttpResponse = tokenHttpClient.get(Auth0Config.USERINFO_ENDPOINT) {
            bearerAuth(accessToken)
        }
        val body = response.bodyAsText()
        log.d { "Auth0 userinfo response status: ${response.status}" }
        // The status is not checked here; an error response is decoded as a user, and a body
        // missing required fields makes decoding throw, which authenticate returns as a failed
        // Result.
        return json.decodeFromString<Auth0User>(body)
    }

    private fun persistTokens(accessToken: String, refreshToken: String?) {
        // Stamp which environment minted the session, so a stale token from
        // another environment can be recognised on the next launch.
        settings.putString("auth0_session_environment", AppConfig.environment.name)
        settings.putString("auth0_access_token", accessToken)
        // A null refresh token leaves any previously stored one in place rather than removing it.
        refreshToken?.let { settings.putString("auth0_refresh_token", it) }
    }

    private fun persistUser(user: Auth0User) {
        settings.putString("auth0_user_sub", user.sub)
        // Optional profile fields are removed when null so a stale value from an earlier user is
        // not restored for this one.
        settings.putStringOrRemove("auth0_user_name", user.name)
        settings.putStringOrRemove("auth0_user_email", user.email)
        settings.putStringOrRemove("auth0_user_picture", user.picture)
    }

    private fun Settings.putStringOrRemove(key: String, value: String?) {
        if (value != null) putString(key, value) else remove(key)
    }
}
