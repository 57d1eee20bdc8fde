/*
 * Writes a login's tokens and claims into the current environment's USER account, creating it or
 * reusing an existing one of the same name. It snapshots the previous user first, then stores the
 * environment id and tokens, reports a replaced user's logout and returns a WriteSuccess. Creation
 * and storage failures come back as a failed Result holding UserAccountWriteException.
 */
package com.sylera.account.service.account

import android.accounts.Account
import android.accounts.AccountManager

import com.sylera.account.EnvironmentSource
import com.sylera.account.model.JwtClaims
import com.sylera.account.service.auth0.Auth0TokenResponse
import com.sylera.account.userAccountNameFor
import com.diamondedge.logging.logging
import com.dorritix.shared.domain.model.Redacted

import org.koin.core.annotation.Single

@Single
class UserAccountWriter(
    private val accountManager: AccountManager,
    private val authenticator: AccountAuthenticator,
    private val environmentSource: EnvironmentSource,
    private val userLogoutManager: UserLogoutManager,
) {

    companion object {
        private val log = logging()
    }

    fun write(tokenResponse: Auth0TokenResponse, claims: JwtClaims): Result<WriteSuccess> {
        val env = environmentSource.environment.value
        val accountName = accountManager.userAccountNameFor(env)
        // The type must match the lookup below and userAccountResultBundle, or an existing account
        // is missed and the bundle names another type.
        val account = Account(accountName, "com.sylera.account.user")

        val created = accountManager.addAccountExplicitly(account, null, null)
        // addAccountExplicitly returns false when the account is already there; an existing account is reused
        val hasAccount = if (created) true else
            accountManager.getAccountsByType("com.sylera.account.user").any { it.name == accountName }
        if (!hasAccount) {
            log.e { "addAccountExplicitly returned false and no matching user account exists — aborting" }
            return Result.failure(UserAccountWriteException("Account creation failed"))
        }
        if (!created) {
            log.w { "addAccountExplicitly returned false but a matching account exists — overwriting" }
        }

        // Captured before anything is overwritten, so a replaced session can be reported below.
        val userBeforeLogout = userLogoutManager.getUserSnapshot(account)

        // Exceptions thrown below are logged, then rethrown inside recoverCatching as
        // UserAccountWriteException with the original as cause, so the caller gets a failed
        // Result.
        return runCatching {
            accountManager.setUserData(account, "environment", env.id)
            authenticator.updateAccount(account, tokenResponse.accessToken, claims)
            val refreshToken = tokenResponse.refreshToken
            // A missing refresh token does not fail the write; it is only logged.
            if (refreshToken != null) {
                authenticator.storeRefreshToken(account, refreshToken)
            } else {
                log.e { "Auth0 returned no refresh token — silent token refresh will not work. Check that the offline_access scope is requested and granted by the tenant." }
            }

            // The snapshot is null when the old account had no sub, and the logout is reported
            // only for a different sub, so the same user logging in again reports nothing.
            if (userBeforeLogout != null && userBeforeLogout.userCloudId != claims.sub) {
                log.i { "Login replaced a different user's session, reporting the logout" }
                userLogoutManager.reportLogout(userBeforeLogout)
            }

            // A missing display name or email stays null; present ones are wrapped in Redacted.
            WriteSuccess(
                displayName = claims.displayName?.let { Redacted(it) },
                email = claims.email?.let { Redacted(it) },
                resultBundle = userAccountResultBundle(accountName),
            )
        }.onFailure { e ->
            log.e(e) { "Authenticator token storage failed" }
        }.recoverCatching { e ->
            throw UserAccountWriteException("Token storage failed", e)
        }
    }
}
