package com.sylera.account

import android.accounts.Account
import android.accounts.AccountManager
import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import com.sylera.account.model.AccountState
import com.sylera.account.model.DeviceAccountInfo
import com.sylera.account.model.Feature
import com.sylera.account.model.JwtClaims
import com.sylera.account.model.JwtParser
import com.sylera.account.model.UserAccountInfo
import com.sylera.account.model.Workspace
import com.sylera.account.model.subscriptionPlanOrCore
import com.diamondedge.logging.logging
import com.dorritix.common.KnownApplication
import com.dorritix.common.extensions.registerReceiver
import com.dorritix.coroutines.AppDispatchers
import java.util.concurrent.CancellationException
import kotlin.comparisons.minOf
import kotlin.time.Clock
import kotlin.time.Duration
import kotlinx.coroutines.CoroutineExceptionHandler
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.drop
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock

/**
 * Android implementation of [AriOSAccountManager] backed by [AccountManager].
 *
 * Holds two [Account] references — device (`com.sylera.account.device`) and user
 * (`com.sylera.account.user`) — and derives [state] from which JWTs are
 * present and parse:
 *
 * - Device + user JWTs both parse → [AccountState.Authenticated] with the
 *   [Workspace] named by the user token's claims, falling back to the device
 *   token's. Features and plan follow the user token.
 * - Device parses, user absent or unparsable → [AccountState.DeviceOnly] with
 *   the device token's [Workspace], features and plan.
 * - No device token, or one that fails to parse → [AccountState.NoAccount].
 *
 * A [Feature] the token is entitled to stays available until
 * `claim.expiry + gracePeriod`, or indefinitely when its [Feature.gracePeriod]
 * is [Duration.INFINITE].
 *
 * State observation strategy:
 *
 * - **Subscription account changes** — [AccountManager.addOnAccountsUpdatedListener]
 *   watches both `com.sylera.account.device` and `com.sylera.account.user` and
 *   launches a refresh of [state].
 * - **Environment changes** — every new value of the environment triggers a refresh.
 * - **Broadcasts** — the account-changed broadcast and the removal of the
 *   account service package both trigger a refresh.
 * - **Construction** — the initial [state] is published synchronously from the
 *   cached tokens.
 */
public class AriOSAccountManagerImpl(
    appContext: Context,
    private val dispatchers: AppDispatchers,
    private val environmentAccounts: EnvironmentAccounts,
    private val jwtParser: (String) -> Result<JwtClaims> = JwtParser::parse,
    private val clock: Clock = Clock.System,
) : AriOSAccountManager {
    companion object {
        private val log = logging(tag = "AriOSAccountManager")
    }
    private val accountManager = environmentAccounts.accountManager

    private val scope = CoroutineScope(
        SupervisorJob() +
            dispatchers.IO +
            CoroutineExceptionHandler { _, err ->
                log.e(err) { "Uncaught exception in AriOSAccountManager scope" }
            }
    )

    /**
     * Serialises concurrent refresh paths (the listener / broadcast /
     * package-removed / environment paths all route through here), so two
     * refreshes can't publish out of order.
     */
    private val refreshMutex = Mutex()

    private val _state = MutableStateFlow<AccountState>(AccountState.NoAccount)
    override val state: StateFlow<AccountState> = _state.asStateFlow()

    /**
     * Re-derives [state] from the local [AccountManager] whenever the
     * account-changed broadcast arrives. The broadcast carries no state of its
     * own; the receiver always re-reads the stored accounts.
     */
    private val subscriptionChangedReceiver = object : BroadcastReceiver() {
        override fun onReceive(context: Context?, intent: Intent?) {
            log.d { "Subscription changed broadcast received" }
            scope.launch { refresh() }
        }
    }

    /**
     * Refreshes [state] when the account service package is removed, since
     * the accounts it provides go away with it.
     */
    private val packageRemovedReceiver = object : BroadcastReceiver() {
        override fun onReceive(context: Context?, intent: Intent?) {
            val removedPackage = intent?.data?.schemeSpecificPart
            // The broadcast fires for every removed package; only the account service package
            // triggers a refresh.
            if (KnownApplication.AccountService.packageName == removedPackage) {
                log.w { "Account Service uninstalled, refreshing" }
                scope.launch { refresh() }
            }
        }
    }

    init {
        // Publish the initial state synchronously from the cached tokens, so
        // [state] reflects the stored accounts before any coroutine has run.
        syncRefresh()

        // Responds to subscription account changes.
        accountManager.addOnAccountsUpdatedListener(
            { _ ->
                log.d { "Subscription account change detected, refreshing" }
                scope.launch { refresh() }
            },
            null,
            true,
            arrayOf("com.sylera.account.device", "com.sylera.account.user"),
        )

        // Responds to an environment change: re-derive the state for the new
        // environment. `.drop(1)` skips the current value, since the
        // synchronous `syncRefresh()` above has already published the initial state.
        scope.launch {
            // Only values after the first are acted on; an environment change that happens before
            // this collector starts is therefore covered only by the synchronous pass.
            environmentAccounts.environment
                .drop(1) // skip the initial value; syncRefresh() above already did the first pass
                .collect { refresh() }
        }

        // Responds to the account-changed broadcast.
        appContext.registerReceiver(
            subscriptionChangedReceiver,
            IntentFilter("com.sylera.account.action.ACCOUNT_CHANGED"),
            exported = true
        )

        // Responds to a package removal (see [packageRemovedReceiver]).
        val packageFilter = IntentFilter().apply {
            addAction(Intent.ACTION_PACKAGE_REMOVED)
            // Package broadcasts carry the package name as a "package:" URI, so without this data
            // scheme the filter would match nothing.
            addDataScheme("package")
        }
        appContext.registerReceiver(packageRemovedReceiver, packageFilter, exported = true)
    }

    /**
     * Synchronous pre-publish on manager construction, using the cached tokens
     * from [AccountManager.peekAuthToken] instead of fetching them.
     */
    private fun syncRefresh() {
        // This runs from init on the constructing thread and only reads cached tokens through
        // peekAuthToken, so it never triggers a network fetch or blocks on the authenticator.
        _state.value = resolveState(
            fetchDeviceJwt = { account -> accountManager.peekAuthToken(account, "device_jwt") },
            fetchUserJwt = { account -> accountManager.peekAuthToken(account, "user_jwt") },
        )
    }

    /**
     * Re-fetches the device/user tokens through `getAuthToken` and updates [state].
     *
     * Invoked from each of the change-triggers above.
     */
    override suspend fun refresh() = refreshMutex.withLock {
        // The write stays inside the mutex, so a slower refresh that started earlier cannot
        // overwrite the state published by a later one.
        withContext(dispatchers.IO) {
            _state.value = resolveState(
                fetchDeviceJwt = { account -> fetchJwt(account) },
                fetchUserJwt = { account -> fetchJwt(account) },
            )
        }
    }

    /**
     * Derives the [AccountState] from the device/user AccountManager stores.
     * [fetchDeviceJwt] and [fetchUserJwt] are injectable for the cached and fetching variants.
     */
    private fun resolveState(
        fetchDeviceJwt: (Account) -> String?,
        fetchUserJwt: (Account) -> String?,
    ): AccountState {
        val deviceAccount = environmentAccounts.device()
            ?: return AccountState.NoAccount
        val deviceJwt = fetchDeviceJwt(deviceAccount)
            ?: return AccountState.NoAccount
        // A device token that fails to parse yields NoAccount even if a valid user token is
        // stored, because every state needs device claims.
        val deviceClaims = jwtParser(deviceJwt)
            .getOrElse { err ->
                log.w(err) { "Failed to parse device JWT" }
                return AccountState.NoAccount
            }

        // User account is optional.
        val userAccount = environmentAccounts.user()
        // A user token that is missing, fails to fetch or fails to parse all collapse to null
        // here, which downgrades the state to DeviceOnly rather than NoAccount.
        val userClaims = userAccount
            ?.let { fetchUserJwt(it) }
            ?.let { jwt ->
                jwtParser(jwt).getOrElse { err ->
                    log.w(err) { "User JWT exists but failed to parse" }
                    null
                }
            }

        return buildState(deviceClaims, deviceAccount, userClaims, userAccount)
    }

    /**
     * Single assembly point for every [AccountState] this manager produces, so
     * the branch shapes, [Workspace] resolution and info construction stay
     * uniform across the refresh callbacks and the synchronous pre-publish.
     * [deviceClaims] is mandatory (there is no state without the device
     * account); resolved [userClaims] with a [userAccount] upgrade the state to
     * [AccountState.Authenticated].
     */
    private fun buildState(
        deviceClaims: JwtClaims,
        deviceAccount: Account,
        userClaims: JwtClaims?,
        userAccount: Account?,
    ): AccountState {
        val deviceInfo = deviceAccountInfo(deviceAccount, deviceClaims)

        // Features and plan come from the user token when it parsed,
        // otherwise from the device token.
        val claims = userClaims ?: deviceClaims
        val features = computeFeatures(claims)
        // The plan follows the same token as the features, so a DeviceOnly state reports the
        // device token's tier.
        val plan = subscriptionPlanOrCore(claims.tier)

        log.d { "Successfully resolved account state" }
        val state: AccountState
        // Both the claims and the account must be present; user claims without an account cannot
        // occur here, but the check keeps Authenticated from being built with a null account.
        if (userClaims != null && userAccount != null) {
            val userInfo = userAccountInfo(userAccount, userClaims)
            // The user token's workspace wins; the device token's covers a
            // user token that names none.
            val workspace = userClaims.buildWorkspace(userAccount)
                ?: deviceClaims.buildWorkspace(deviceAccount)
            // The earlier of the two expiries bounds how long this state stays valid.
            val accessTokenExpiry = minOf(deviceClaims.expiry, userClaims.expiry)
            state = AccountState.Authenticated(deviceInfo, userInfo, features, workspace, plan, accessTokenExpiry)
        } else {
            state = AccountState.DeviceOnly(
                deviceInfo,
                features,
                deviceClaims.buildWorkspace(deviceAccount),
                deviceClaims.expiry,
                plan,
            )
        }
        return state
    }

    /** The workspace named by this token's claims, or null when absent or blank. */
    private fun JwtClaims.buildWorkspace(account: Account): Workspace? {
        // A blank id is treated like a missing one, so the fallback to the device token's
        // workspace also applies to an empty workspaceId.
        val id = workspaceId?.takeIf { it.isNotBlank() } ?: return null
        val storedName = accountManager.getUserData(account, "workspace_name")
        return Workspace(
            id = id,
            name = workspaceName ?: storedName
        )
    }

    // ------------------------------------------------------------------
    // ariOS accounts: JWTs live in the authtoken store. The account's
    // UserData carries the display fields (name/email/picture) used as
    // fallbacks for missing claims.
    // ------------------------------------------------------------------

    /**
     * Builds a [DeviceAccountInfo] from the JWT claims, with UserData fallbacks.
     */
    private fun deviceAccountInfo(account: Account, claims: JwtClaims): DeviceAccountInfo {
        val storedName = accountManager.getUserData(account, "name")
        return DeviceAccountInfo(
            id = claims.sub,
            name = claims.displayName
                ?: storedName
                ?: "",
        )
    }

    /**
     * Builds a [UserAccountInfo] from the JWT claims, with UserData fallbacks.
     */
    private fun userAccountInfo(account: Account, claims: JwtClaims): UserAccountInfo {
        val storedName = accountManager.getUserData(account, "name")
        val storedEmail = accountManager.getUserData(account, "email")
        val storedPicture = accountManager.getUserData(account, "picture")
        return UserAccountInfo(
            id = claims.sub,
            name = claims.displayName
                ?: storedName
                ?: "",
            email = claims.email
                ?: storedEmail
                ?: "",
            avatarUrl = claims.picture
                ?: storedPicture,
        )
    }

    /**
     * Every catalog [Feature] the token is entitled to whose grace window
     * (measured from the token's expiry) hasn't lapsed.
     */
    private fun computeFeatures(claims: JwtClaims): Set<Feature> {
        // Features are computed against the clock at refresh time; nothing here recomputes them
        // later, so the set changes only when another refresh runs.
        val now = clock.now()
        return Feature.all
            .filter { feature ->
                feature.key in claims.entitlements &&
                    (feature.gracePeriod == Duration.INFINITE || now < claims.expiry + feature.gracePeriod)
            }.toSet()
    }

    /**
     * Blocking `getAuthToken` for the token type of [account].
     * Returns null on any failure; cancellation is rethrown.
     */
    private fun fetchJwt(account: Account): String? = try {
        val authTokenType = AriOSAccount.tokenTypeFor(account.type)
        log.d { "Fetching token for ${account.type}" }
        // The boolean argument is false, so no notification is requested when the authenticator
        // needs user input; the blocking result call then fails or carries no token, and this
        // method returns null.
        val future = accountManager.getAuthToken(account, authTokenType, null, false, null, null)
        // Reading the result blocks the calling thread, which is why every caller of this method
        // runs on the IO dispatcher.
        future?.result?.getString(AccountManager.KEY_AUTHTOKEN)
    } catch (e: CancellationException) {
        throw e
    } catch (t: Throwable) {
        log.w(t) { "Failed to get auth token for ${account.type}" }
        null
    }

    /**
     * The user token is preferred when a user account exists; the device token is used only when
     * there is no user account, not when the user token fails to fetch.
     */
    override suspend fun getAccessToken(): String? = withContext(dispatchers.IO) {
        val account = environmentAccounts.user() ?: environmentAccounts.device() ?: return@withContext null
        fetchJwt(account)
    }

    override suspend fun getDeviceToken(): String? = withContext(dispatchers.IO) {
        environmentAccounts.device()?.let { fetchJwt(it) }
    }

    override suspend fun awaitDeviceToken(): String = withContext(dispatchers.IO) {
        // The device token is re-read for the current environment on each poll, so an environment
        // switch during the wait takes effect on the next attempt.
        pollDeviceToken(log, null) {
            accountManager.readDeviceToken(environmentAccounts.currentEnvironment, jwtParser, clock)
        }
    }

    override suspend fun getClaims(): JwtClaims? {
        val accessToken = getAccessToken() ?: return null
        // Parse failure is logged and reported as null, the same result as having no token at all.
        return jwtParser(accessToken).getOrElse { err ->
            log.w(err) { "Failed to parse the stored access token" }
            null
        }
    }

}
