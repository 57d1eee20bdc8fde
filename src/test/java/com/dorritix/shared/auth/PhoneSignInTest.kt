package com.dorritix.shared.auth

import com.russhwolf.settings.PreferencesSettings
import io.ktor.client.HttpClient
import io.ktor.client.engine.okhttp.OkHttp
import io.ktor.http.Url
import java.util.prefs.Preferences
import kotlinx.coroutines.runBlocking
import org.dortario.multiplatform.oidc.appsupport.AndroidCodeAuthFlowFactory
import org.dortario.multiplatform.oidc.appsupport.Browser
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import servers.AccountServers
import servers.Browser as StandInBrowser

/** C9: the phone signs in through the OIDC code flow, keeps its session fresh, and signs out. */
class PhoneSignInTest {
    private val servers = AccountServers.start()
    private val node = Preferences.userRoot().node("phone-sign-in-test-${System.nanoTime()}")
    @After fun stop() { servers.close(); node.removeNode() }

    private val opened = mutableListOf<Url>()
    private val browser = Browser { url, redirect -> opened += url; StandInBrowser.codeFlow.open(url, redirect) }

    @Test fun signInRefreshAndSignOut() = runBlocking {
        servers.browserUser = AccountServers.User("user-7", "Ada", "ada@example.org")
        val settings = PreferencesSettings(node)
        val repository = Auth0TokenRepository(AndroidCodeAuthFlowFactory(browser), settings, HttpClient(OkHttp))
        assertEquals(Auth0AuthState.NotAuthenticated, repository.authState.value)

        val user = repository.authenticate().getOrThrow()
        assertEquals(Auth0User("user-7", "Ada", "ada@example.org"), user)
        val first = (repository.authState.value as Auth0AuthState.Authenticated).accessToken
        assertNull(opened.single().parameters["prompt"])

        // a token that lives an hour is refreshed when more than that is asked for
        assertTrue(repository.ensureFreshAccessToken(minValiditySeconds = 7200))
        assertTrue((repository.authState.value as Auth0AuthState.Authenticated).accessToken != first)
        // a new repository restores the stored session
        assertTrue(Auth0TokenRepository(AndroidCodeAuthFlowFactory(browser), settings, HttpClient(OkHttp)).authState.value is Auth0AuthState.Authenticated)

        // after signing out, the next sign-in asks for credentials; another account is refused
        repository.logout()
        assertEquals(Auth0AuthState.NotAuthenticated, repository.authState.value)
        val refused = repository.authenticate(expectedEmail = "grace@example.org").exceptionOrNull()
        assertEquals("ada@example.org", (refused as UnexpectedAccountException).actualEmail)
        assertEquals("login", opened.last().parameters["prompt"])
        assertEquals(Auth0AuthState.NotAuthenticated, repository.authState.value)
    }
}
