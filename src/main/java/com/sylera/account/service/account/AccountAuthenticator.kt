/*
 * Serves as the Android account authenticator: AccountManager calls getAuthToken, addAccount and
 * hasFeatures, and the app calls updateAccount and storeRefreshToken to save session data. Either
 * updateAccount overload ends by writing each claim of a parsed JWT as a string of account user
 * data and storing the JWT itself as the auth token, which getAuthToken later returns from the
 * cache. When the cache holds no usable token, getAuthToken hands off to addAccount, which returns
 * an intent for LoginActivity. Before writing, the stored values are read back so that a change
 * broadcast is sent only when one of the compared fields differs.
 */
package com.sylera.account.service.account

import android.accounts.AbstractAccountAuthenticator
import android.accounts.Account
import android.accounts.AccountAuthenticatorResponse
import android.accounts.AccountManager
import android.content.Context
import android.content.Intent
import android.os.Bundle
import com.sylera.account.AriOSAccount
import com.sylera.account.model.Entitlements
import com.sylera.account.model.JwtClaims
import com.sylera.account.model.JwtParser
import com.sylera.account.service.login.LoginActivity
import com.diamondedge.logging.logging
import org.koin.core.annotation.Provided
import org.koin.core.annotation.Single

/**
 * Custom authenticator backed by JWT tokens. Claims are stored as AccountManager user data.
 *
 * On getAuthToken:
 * - Returns the cached JWT if one is present
 * - If none: starts the login flow via [LoginActivity]
 *
 * confirmCredentials is a no-op.
 */
@Single
class AccountAuthenticator(
    @Provided private val context: Context,
) : AbstractAccountAuthenticator(context) {
    /**
     * Every method here reads and writes the account's token and user data through this one
     * AccountManager instance.
     */
    private val accountManager = AccountManager.get(context)

    /**
     * Editing properties is not supported, so this throws instead of returning a Bundle.
     */
    override fun editProperties(
        response: AccountAuthenticatorResponse?,
        accountType: String?,
    ): Bundle = throw UnsupportedOperationException()

    override fun addAccount(
        response: AccountAuthenticatorResponse?,
        accountType: String?,
        authTokenType: String?,
        requiredFeatures: Array<out String>?,
        options: Bundle?,
    ): Bundle {
        log.info { "addAccount requested for type=$accountType" }
        // No account is created here; AccountManager launches the returned KEY_INTENT, and the
        // response travels in the intent so LoginActivity can report the result back.
        val intent =
            Intent(context, LoginActivity::class.java).apply {
                putExtra(AccountManager.KEY_ACCOUNT_TYPE, accountType)
                putExtra(AccountManager.KEY_ACCOUNT_AUTHENTICATOR_RESPONSE, response)
            }
        return Bundle().apply { putParcelable(AccountManager.KEY_INTENT, intent) }
    }

    /**
     * The empty Bundle carries no KEY_BOOLEAN_RESULT, so nothing about the credentials is checked.
     */
    override fun confirmCredentials(
        response: AccountAuthenticatorResponse?,
        account: Account?,
        options: Bundle?,
    ): Bundle = Bundle()

    override fun getAuthToken(
        response: AccountAuthenticatorResponse?,
        account: Account,
        authTokenType: String?,
        options: Bundle?,
    ): Bundle {
        // peekAuthToken reads only the cached token, so this call does not re-enter getAuthToken.
        val cachedToken = accountManager.peekAuthToken(account, authTokenType)
        // A blank cached value such as "" or "  " counts as missing and falls through to login.
        if (!cachedToken.isNullOrBlank()) {
            log.debug { "Returning cached token for ${account.type}" }
            return Bundle().apply {
                putString(AccountManager.KEY_ACCOUNT_NAME, account.name)
                putString(AccountManager.KEY_ACCOUNT_TYPE, account.type)
                putString(AccountManager.KEY_AUTHTOKEN, cachedToken)
            }
        }
        log.debug { "No cached token for ${account.type}, requesting login" }
        // Here the result holds a login intent rather than a token, so the caller must run the
        // login before a token exists.
        return addAccount(response, account.type, authTokenType, null, options)
    }

    /**
     * A null token type gives an empty label.
     */
    override fun getAuthTokenLabel(authTokenType: String?): String = authTokenType ?: ""

    override fun updateCredentials(
        response: AccountAuthenticatorResponse?,
        account: Account?,
        authTokenType: String?,
        options: Bundle?,
    ): Bundle = Bundle()

    override fun hasFeatures(
        response: AccountAuthenticatorResponse?,
        account: Account,
        features: Array<out String>,
    ): Bundle {
        // If no entitlements were ever stored, getUserData yields null and that null is what
        // Entitlements.parse receives.
        val storedEntitlements =
            Entitlements.parse(
                accountManager.getUserData(account, KEY_ENTITLEMENTS),
            )
        // all() over an empty features array is true, so a request for no features always
        // succeeds.
        val hasAll =
            features.all { feature ->
                storedEntitlements.contains(feature)
            }
        log.debug { "hasFeatures ${features.toList()} for ${account.type}: $hasAll" }
        return Bundle().apply {
            putBoolean(AccountManager.KEY_BOOLEAN_RESULT, hasAll)
        }
    }

    /**
     * Parses the JWT, then stores all claims as AccountManager extras on the given account.
     * Broadcasts an account-changed intent if claims changed.
     *
     * @param idToken Optional ID token passed to the JWT parser along with the JWT.
     *
     * Rethrows the parse failure if the JWT is invalid.
     */
    fun updateAccount(
        account: Account,
        jwt: String,
        idToken: String?,
    ) {
        // A parse failure is logged and rethrown before any user data or token is written, so an
        // invalid JWT leaves the account unchanged.
        val claims =
            JwtParser.parse(jwt, idToken).getOrElse { e ->
                log.error(e) { "Cannot update account: invalid JWT for ${account.type}" }
                throw e
            }
        updateAccount(account, jwt, claims)
    }

    fun updateAccount(
        account: Account,
        jwt: String,
        claims: JwtClaims,
    ) {
        // The snapshot has to be taken before the writes below; reading afterwards would always
        // match the new claims.
        val previousClaims = readClaims(account)

        accountManager.setUserData(account, KEY_ENTITLEMENTS, Entitlements.encode(claims.entitlements))
        accountManager.setUserData(account, KEY_JWT_EXPIRY, claims.expiry.epochSeconds.toString())
        // These keys are literal strings, and readClaims repeats the same literals, so a rename
        // must change both places.
        accountManager.setUserData(account, "name", claims.displayName)
        accountManager.setUserData(account, "email", claims.email)
        accountManager.setUserData(account, "picture", claims.picture)
        accountManager.setUserData(account, KEY_SUB, claims.sub)
        accountManager.setUserData(account, KEY_WORKSPACE_ID, claims.workspaceId)
        accountManager.setUserData(account, "workspace_name", claims.workspaceName)
        accountManager.setUserData(account, KEY_TIER, claims.tier)
        accountManager.setUserData(account, KEY_DEVICE_ID, claims.deviceId)

        // Store JWT as the auth token (retrieved internally via getAuthToken)
        val tokenType = AriOSAccount.tokenTypeFor(account.type)
        // The token is stored under the type from tokenTypeFor, so getAuthToken finds it in the
        // cache only when it is called with that same authTokenType.
        accountManager.setAuthToken(account, tokenType, jwt)

        log.debug {
            "Updated account for ${account.type}: sub=${claims.sub}, ${claims.entitlements}, expiry=${claims.expiry}"
        }

        // Notify listeners if claims changed
        if (claimsChanged(previousClaims, claims)) {
            log.info { "JWT claims changed for ${account.type}, broadcasting" }
            // The intent carries only an action, so receivers must read the account's user data to
            // learn what changed.
            context.sendBroadcast(Intent("com.sylera.account.action.ACCOUNT_CHANGED"))
        }
    }

    /**
     * A key that was never set reads as null, so on a first update any non-null sub, such as
     * "abc", differs from null and triggers the broadcast.
     */
    private fun readClaims(account: Account): PreviousClaims =
        PreviousClaims(
            sub = accountManager.getUserData(account, KEY_SUB),
            entitlements = Entitlements.parse(accountManager.getUserData(account, KEY_ENTITLEMENTS)),
            displayName = accountManager.getUserData(account, "name"),
            email = accountManager.getUserData(account, "email"),
            picture = accountManager.getUserData(account, "picture"),
            workspaceId = accountManager.getUserData(account, KEY_WORKSPACE_ID),
            workspaceName = accountManager.getUserData(account, "workspace_name"),
            tier = accountManager.getUserData(account, KEY_TIER),
        )

    /**
     * Expiry and device ID are not compared, so a refreshed JWT that changes only the expiry sends
     * no broadcast.
     */
    private fun claimsChanged(
        previous: PreviousClaims,
        current: JwtClaims,
    ): Boolean =
        current.sub != previous.sub ||
            current.entitlements != previous.entitlements ||
            current.displayName != previous.displayName ||
            current.email != previous.email ||
            current.picture != previous.picture ||
            current.workspaceId != previous.workspaceId ||
            current.workspaceName != previous.workspaceName ||
            current.tier != previous.tier

    /** Stores the refresh token in the account's user data. */
    fun storeRefreshToken(
        account: Account,
        refreshToken: String,
    ) {
        // The refresh token is kept in user data, apart from the auth token, so getAuthToken never
        // returns it.
        accountManager.setUserData(account, KEY_REFRESH_TOKEN, refreshToken)
        log.debug { "Stored refresh token for ${account.type}" }
    }

    companion object {
        private val log = logging("AccountAuthenticator")

        /** Key constants for AccountManager userData. */
        const val KEY_ENTITLEMENTS = "entitlements"
        const val KEY_JWT_EXPIRY = "jwt_expiry"
        const val KEY_WORKSPACE_ID = "workspace_id"
        const val KEY_TIER = "tier"
        const val KEY_DEVICE_ID = "device_id"
        const val KEY_SUB = "sub"
        const val KEY_REFRESH_TOKEN = "refresh_token"
    }

    /**
     * Only the fields that claimsChanged compares are included, with nullable strings because
     * stored values may be absent.
     */
    private data class PreviousClaims(
        val sub: String?,
        val entitlements: Set<String>,
        val displayName: String?,
        val email: String?,
        val picture: String?,
        val workspaceId: String?,
        val workspaceName: String?,
        val tier: String?,
    )
}
