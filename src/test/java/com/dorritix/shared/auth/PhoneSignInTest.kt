/*
 * Runs the phone's sign-in against local account servers, with the companion's Koin graph started
 * so that the token repository gets its real storage and HTTP clients. withBrowser completes the
 * login page that the flow opens, Browser.opened records each URL that was opened, and pumping
 * keeps the main looper running while the suspending calls wait. In one sequence the test signs
 * in, forces a refresh, restores the session in a second repository, signs out, and then has a
 * sign-in refused because the account does not match the expected email.
 */
package com.dorritix.shared.auth

import io.ktor.http.Url
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config
import servers.AccountServers
import servers.Browser
import testing.pumping
import testing.startCompanion
import testing.stopCompanion
import testing.withBrowser

/**
 * C9: the phone signs in through the OIDC code flow (the platform module's flow factory, the login
 * page opened in the phone's browser), keeps its session fresh, and signs out.
 */
@RunWith(RobolectricTestRunner::class)
@Config(application = android.app.Application::class)
class PhoneSignInTest {
    /**
     * Both the servers and the Koin graph start with each test instance and are closed after each
     * test.
     */
    private val servers = AccountServers.start()
    private val koin = startCompanion()
    @After fun stop() { servers.close(); stopCompanion() }

    @Test fun signInRefreshAndSignOut() = pumping {
        servers.browserUser = AccountServers.User("user-7", "Ada", "ada@example.org")
        val repository = koin.get<Auth0TokenRepository>()
        assertEquals(Auth0AuthState.NotAuthenticated, repository.authState.value)

        val user = withBrowser { repository.authenticate().getOrThrow() }
        assertEquals(Auth0User("user-7", "Ada", "ada@example.org"), user)
        val first = (repository.authState.value as Auth0AuthState.Authenticated).accessToken
        // The first sign-in opens the login page without a prompt parameter.
        assertNull(Url(Browser.opened.single()).parameters["prompt"])

        // a token that lives an hour is refreshed when more than that is asked for
        assertTrue(repository.ensureFreshAccessToken(minValiditySeconds = 7200))
        assertTrue((repository.authState.value as Auth0AuthState.Authenticated).accessToken != first)
        // a new repository restores the stored session
        assertTrue(Auth0TokenRepository(koin.get(), koin.get(), koin.get()).authState.value is Auth0AuthState.Authenticated)

        // after signing out, the next sign-in asks for credentials; another account is refused
        repository.logout()
        assertEquals(Auth0AuthState.NotAuthenticated, repository.authState.value)
        // The browser still signs in the first account, so the expected email does not match; the
        // failure carries the actual email, and the state stays signed out.
        val refused = withBrowser { repository.authenticate(expectedEmail = "grace@example.org") }.exceptionOrNull()
        assertEquals("ada@example.org", (refused as UnexpectedAccountException).actualEmail)
        // The sign-in after logout adds prompt=login to the URL it opens.
        assertEquals("login", Url(Browser.opened.last()).parameters["prompt"])
        assertEquals(Auth0AuthState.NotAuthenticated, repository.authState.value)
    }
}
