// Stand-in for the OIDC client's code flow (see ../DefaultOpenIdConnectClient.kt): builds the
// authorization URL with PKCE and state, has a browser open it, and exchanges the code that the
// redirect brings back. The browser itself is a plain stand-in that the caller hands in.
package org.dortario.multiplatform.oidc.appsupport

import io.ktor.http.URLBuilder
import io.ktor.http.Url
import java.security.MessageDigest
import java.security.SecureRandom
import java.util.Base64
import org.dortario.multiplatform.oidc.AccessTokenResponse
import org.dortario.multiplatform.oidc.DefaultOpenIdConnectClient
import org.dortario.multiplatform.oidc.OpenIdConnectException

interface CodeAuthFlowFactory {
    fun createAuthFlow(client: DefaultOpenIdConnectClient): CodeAuthFlow
}

/**
 * Opens [authorizeUrl] and returns the URL that the login redirects to, at the client's redirect URI.
 */
fun interface Browser {
    suspend fun open(authorizeUrl: Url, redirectUri: String): Url
}

class CodeAuthFlow(private val client: DefaultOpenIdConnectClient, private val browser: Browser) {
    suspend fun getAccessToken(configureAuthUrl: URLBuilder.() -> Unit = {}): AccessTokenResponse {
        val random = SecureRandom()
        fun token(bytes: Int) = Base64.getUrlEncoder().withoutPadding().encodeToString(ByteArray(bytes).also(random::nextBytes))
        val verifier = token(32)
        val state = token(16)
        val challenge = Base64.getUrlEncoder().withoutPadding()
            .encodeToString(MessageDigest.getInstance("SHA-256").digest(verifier.toByteArray()))
        val url = URLBuilder(client.discover().authorizationEndpoint).apply {
            parameters.append("response_type", "code")
            parameters.append("client_id", client.config.clientId)
            parameters.append("scope", client.config.scope)
            parameters.append("redirect_uri", client.config.redirectUri)
            parameters.append("code_challenge", challenge)
            parameters.append("code_challenge_method", "S256")
            parameters.append("state", state)
            configureAuthUrl()
        }.build()
        val redirect = browser.open(url, client.config.redirectUri)
        redirect.parameters["error"]?.let { throw OpenIdConnectException("Login failed: $it") }
        if (redirect.parameters["state"] != state) throw OpenIdConnectException("State mismatch")
        val code = redirect.parameters["code"] ?: throw OpenIdConnectException("No code in $redirect")
        return client.exchangeToken(code, verifier)
    }
}

/**
 * The Android flow: the login page opens in [browser] (on a device, the phone's browser, with the
 * app's redirect activity handing the redirect back).
 */
class AndroidCodeAuthFlowFactory(
    private val browser: Browser = Browser { _, _ -> throw OpenIdConnectException("No browser on this host") },
) : CodeAuthFlowFactory {
    override fun createAuthFlow(client: DefaultOpenIdConnectClient) = CodeAuthFlow(client, browser)
}
