/*
 * Models the signed-in user, the sign-in states and the answer to a token refresh, and keeps a
 * stored flag for a deliberate sign-out.
 */
package com.dorritix.shared.auth

import com.russhwolf.settings.Settings
import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/** The signed-in user, as the userinfo endpoint answers. */
@Serializable
data class Auth0User(
    val sub: String,
    val name: String? = null,
    val email: String? = null,
    val picture: String? = null,
)

/**
 * Has three states: Loading, NotAuthenticated, or Authenticated. Only Authenticated carries a user
 * and an access token, so only that case can give them.
 */
sealed class Auth0AuthState {
    data object Loading : Auth0AuthState()
    data object NotAuthenticated : Auth0AuthState()
    data class Authenticated(val user: Auth0User, val accessToken: String) : Auth0AuthState()
}

/** The token endpoint's answer to a refresh. */
@Serializable
data class Auth0TokenResponse(
    @SerialName("access_token") val accessToken: String,
    @SerialName("refresh_token") val refreshToken: String? = null,
)

/** A sign-in that returned another account than the one expected. */
class UnexpectedAccountException(val expectedEmail: String?, val actualEmail: String?) :
    IllegalStateException("Signed in as $actualEmail, expected $expectedEmail")

/**
 * A missing key reads as false. setExplicitLogoutFlag stores true and clearExplicitLogoutFlag
 * removes the key, after which it reads as false again.
 */
private const val EXPLICIT_LOGOUT_KEY = "auth0_explicit_logout"

/** Whether the user signed out on purpose, so the next sign-in asks for credentials again. */
fun hasExplicitLogoutFlag(settings: Settings): Boolean = settings.getBoolean(EXPLICIT_LOGOUT_KEY, false)

fun setExplicitLogoutFlag(settings: Settings) = settings.putBoolean(EXPLICIT_LOGOUT_KEY, true)

fun clearExplicitLogoutFlag(settings: Settings) = settings.remove(EXPLICIT_LOGOUT_KEY)
