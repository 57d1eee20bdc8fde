// Stand-in for the OIDC client's code flow (see ../DefaultOpenIdConnectClient.kt): builds the
// authorization URL with PKCE and state, has a browser open it, and exchanges the code that the
// redirect brings back. On Android the page is opened with an intent to view it, and the redirect
// is handed back through AndroidCodeAuthFlowFactory.resume.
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
 * The Android flow: the login page opens in [browser], by default the phone's browser through an
 * intent to view it; the redirect comes back through [resume], as the app's redirect activity hands
 * it on.
 */
class AndroidCodeAuthFlowFactory(
    private val browser: Browser = Browser { url, _ ->
        val redirect = kotlinx.coroutines.CompletableDeferred<Url>().also { pending = it }
        // the running application, as Android's ActivityThread knows it
        val application = Class.forName("android.app.ActivityThread").getMethod("currentApplication").invoke(null) as android.content.Context
        application.startActivity(
            android.content.Intent(android.content.Intent.ACTION_VIEW, android.net.Uri.parse(url.toString()))
                .addFlags(android.content.Intent.FLAG_ACTIVITY_NEW_TASK))
        redirect.await()
    },
) : CodeAuthFlowFactory {
    override fun createAuthFlow(client: DefaultOpenIdConnectClient) = CodeAuthFlow(client, browser)

    companion object {
        @Volatile private var pending: kotlinx.coroutines.CompletableDeferred<Url>? = null

        /** Hands the login's [redirect] back to the flow that opened the page; false when none waits. */
        fun resume(redirect: String): Boolean = pending?.complete(Url(redirect)) == true
    }
}
