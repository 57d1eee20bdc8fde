// Stand-in for the Android part of the Kotlin Multiplatform OIDC client (oidc-appsupport), whose
// Android build no registry serves; the client itself (oidc-core) is the served library. The code
// flow opens the login page with an intent to view it, and the redirect comes back through
// AndroidCodeAuthFlowFactory.resume, as the app's redirect activity hands it on.
package org.publicvalue.multiplatform.oidc.appsupport

import io.ktor.http.Url
import kotlinx.coroutines.CompletableDeferred
import org.publicvalue.multiplatform.oidc.OpenIdConnectClient
import org.publicvalue.multiplatform.oidc.flows.PreferencesCodeAuthFlow
import org.publicvalue.multiplatform.oidc.preferences.Preferences
import org.publicvalue.multiplatform.oidc.preferences.setResponseUri
import org.publicvalue.multiplatform.oidc.types.AuthCodeRequest

typealias CodeAuthFlowFactory = org.publicvalue.multiplatform.oidc.flows.CodeAuthFlowFactory

/**
 * Opens [authorizeUrl] and returns the URL that the login redirects to, at the client's redirect URI.
 */
fun interface Browser {
    suspend fun open(authorizeUrl: Url, redirectUri: String): Url
}

/** The flow's state between opening the page and the redirect, kept for the flow's life. */
private class FlowPreferences : Preferences {
    private val values = java.util.concurrent.ConcurrentHashMap<String, String>()
    override suspend fun get(key: String): String? = values[key]
    override suspend fun put(key: String, value: String) { values[key] = value }
    override suspend fun remove(key: String) { values.remove(key) }
    override suspend fun clear() = values.clear()
}

/**
 * The Android flow: the login page opens in [browser], by default the phone's browser through an
 * intent to view it; the redirect comes back through [resume].
 */
class AndroidCodeAuthFlowFactory(
    private val browser: Browser = Browser { url, _ ->
        val redirect = CompletableDeferred<Url>().also { pending = it }
        // the running application, as Android's ActivityThread knows it
        val application = Class.forName("android.app.ActivityThread").getMethod("currentApplication").invoke(null) as android.content.Context
        application.startActivity(
            android.content.Intent(android.content.Intent.ACTION_VIEW, android.net.Uri.parse(url.toString()))
                .addFlags(android.content.Intent.FLAG_ACTIVITY_NEW_TASK))
        redirect.await()
    },
) : CodeAuthFlowFactory {
    override fun createAuthFlow(client: OpenIdConnectClient) = object : PreferencesCodeAuthFlow(client, FlowPreferences()) {
        override suspend fun startLoginFlow(request: AuthCodeRequest) {
            preferences.setResponseUri(browser.open(request.url, client.config.redirectUri.orEmpty()))
        }
    }

    /** The companion module ends no session through the browser. */
    override fun createEndSessionFlow(client: OpenIdConnectClient) = throw UnsupportedOperationException("no end-session flow")

    companion object {
        @Volatile private var pending: CompletableDeferred<Url>? = null

        /** Hands the login's [redirect] back to the flow that opened the page; false when none waits. */
        fun resume(redirect: String): Boolean = pending?.complete(Url(redirect)) == true
    }
}
