/*
 * Refreshes the stored OAuth tokens for one account type as a WorkManager coroutine job, holding a
 * per-type mutex for the whole run. doWork reads the type from the input data. refreshAccountType
 * then calls resolveAccount to find the account, provisioning a device account on demand.
 * performRefresh calls refreshAccount, which picks an Auth0 client and turns exceptions into a
 * RefreshOutcome. A successful response goes to applyRefresh, which stores the new tokens and
 * schedules the next run. Rejected or unusable tokens go to recoverInvalidToken, which removes
 * accounts and, for the device type, provisions a new device account.
 */
package com.sylera.account.service.token

import android.accounts.Account
import android.accounts.AccountManager
import android.content.Context
import androidx.work.CoroutineWorker
import androidx.work.ListenableWorker
import androidx.work.WorkerParameters
import com.sylera.account.EnvironmentAccounts
import com.sylera.account.model.JwtParser
import com.sylera.account.service.BuildConfig
import com.sylera.account.service.account.AccountAuthenticator
import com.sylera.account.service.account.DeviceAccountAuth0Client
import com.sylera.account.service.account.DeviceAccountProvisioner
import com.sylera.account.service.account.ProvisioningResult
import com.sylera.account.service.account.UserLogoutManager
import com.sylera.account.service.auth0.Auth0Client
import com.sylera.account.service.auth0.Auth0ErrorResponse
import com.sylera.account.service.auth0.Auth0TokenResponse
import com.sylera.account.service.login.DenyReasonParser
import com.diamondedge.logging.logging
import com.dorritix.networking.baseJson
import com.dorritix.shared.domain.model.login.DenyReason
import io.ktor.client.plugins.ClientRequestException
import io.ktor.client.plugins.ServerResponseException
import io.ktor.client.statement.bodyAsText
import io.ktor.http.HttpStatusCode
import java.io.IOException
import java.util.concurrent.CancellationException
import kotlinx.coroutines.sync.withLock
import kotlinx.serialization.SerializationException
import org.koin.core.component.KoinComponent
import org.koin.core.component.inject
import org.koin.core.qualifier.TypeQualifier

/**
 * Refreshes the tokens of the account type passed in the input data.
 *
 * Outcomes are restricted to [ListenableWorker.Result.success] ,
 * [ListenableWorker.Result.retry], [ListenableWorker.Result.failure]
 */
class TokenRefreshWorker(
    context: Context,
    params: WorkerParameters,
) : CoroutineWorker(context, params), KoinComponent {
    /**
     * Client that refreshAccount uses for every account whose type is not the device type.
     */
    private val auth0Client: Auth0Client by inject()

    /**
     * Client resolved through the DeviceAccountAuth0Client qualifier and used only for device-type
     * accounts.
     */
    private val deviceAccountAuth0Client: Auth0Client by inject(TypeQualifier(DeviceAccountAuth0Client::class))

    /**
     * Called in resolveAccount when no device account exists, and in recoverInvalidToken after the
     * device account is removed.
     */
    private val deviceProvisioner: DeviceAccountProvisioner by inject()
    /**
     * Asked for the next run only after a successful refresh or a successful device
     * re-provisioning, never on retry or failure results.
     */
    private val scheduler: TokenRefreshScheduler by inject()
    private val authenticator: AccountAuthenticator by inject()
    private val environmentAccounts: EnvironmentAccounts by inject()
    /**
     * Hands out one mutex per account type, so runs for the same type take turns over the
     * read-refresh-store sequence while different types can proceed in parallel.
     */
    private val refreshLocks: TokenRefreshLocks by inject()
    private val userLogoutManager: UserLogoutManager by inject()

    /**
     * A missing account_type returns failure instead of retry, since a retried run would get the
     * same input data.
     */
    override suspend fun doWork(): Result {
        val accountType = inputData.getString("account_type") ?: run {
            log.e { "TokenRefreshWorker started without KEY_ACCOUNT_TYPE" }
            return Result.failure()
        }
        return refreshAccountType(accountType)
    }

    /**
     * Resolution, refresh and recovery all run inside the lock, and every branch returns from
     * within withLock. A second run for the same type therefore waits, then reads whatever refresh
     * token the first run stored.
     */
    private suspend fun refreshAccountType(accountType: String): Result {
        refreshLocks.lockFor(accountType).withLock {
            val accountManager = environmentAccounts.accountManager

            // NothingToDo counts as success so the work is not retried. ProvisioningFailed becomes
            // retry when the failure is retryable and failure otherwise.
            when (val outcome = resolveAccount(accountType)) {
                ResolveOutcome.NothingToDo -> return Result.success()
                is ResolveOutcome.ProvisioningFailed -> return if (outcome.failure.retryable) Result.retry() else Result.failure()
                is ResolveOutcome.Resolved -> {
                    val account = outcome.account
                    val refreshToken = accountManager.getUserData(account, "refresh_token")
                    // Without a refresh token no request can be made, so the account is handled
                    // the same way as one whose token the server rejected.
                    if (refreshToken.isNullOrBlank()) {
                        log.e { "No refresh token for $accountType — account is unrecoverable, removing" }
                        return recoverInvalidToken(accountManager, account, accountType)
                    }

                    // Null for device refreshes; only user refreshes can carry the device JWT.
                    val deviceJwt = pairedDeviceJwt(accountType, accountManager)
                    log.d { "Refresh for $accountType ${if (deviceJwt == null) "omits" else "attaches"} device_jwt" }

                    return performRefresh(accountManager, account, accountType, refreshToken, deviceJwt)
                }
            }
        }
    }

    /**
     * Returns the paired device's JWT to send along with a user token refresh,
     * or null for other account types or when no device JWT is available.
     */
    private fun pairedDeviceJwt(
        accountType: String,
        accountManager: AccountManager,
    ): String? {
        // peekAuthToken reads the cached token without prompting. A blank value is treated as
        // absent, so the request omits device_jwt instead of sending an empty one.
        if (accountType != "com.sylera.account.user") {
            return null
        }

        val deviceAccount = environmentAccounts.device() ?: return null
        val deviceJwt = accountManager.peekAuthToken(deviceAccount, "device_jwt")
        return deviceJwt?.takeIf { it.isNotBlank() }
    }

    /**
     * Loops at most twice: once with the token read by the caller, and once more only if that
     * token was rejected and a different one has been stored since.
     */
    private suspend fun performRefresh(
        accountManager: AccountManager,
        account: Account,
        accountType: String,
        refreshToken: String,
        deviceJwt: String?,
    ): Result {
        var consumedToken = refreshToken
        // Single-use flag that limits the loop to two refresh calls.
        var rotationRetryAllowed = true

        while (true) {
            when (val outcome = refreshAccount(account, consumedToken, deviceJwt)) {
                is RefreshOutcome.Success -> return applyRefresh(accountManager, account, accountType, outcome.response)
                RefreshOutcome.Retry -> {
                    log.w { "Refresh for $accountType requires retry" }
                    return Result.retry()
                }

                is RefreshOutcome.PermanentlyDenied -> {
                    log.w { "Refresh for $accountType denied permanently (${outcome.reason}), recovering" }
                    return recoverInvalidToken(accountManager, account, accountType)
                }

                RefreshOutcome.InvalidToken -> {
                    val current = accountManager.getUserData(account, "refresh_token")
                    // Example: this run read token A, another process then stored B, and the
                    // server rejects A with 401. The stored value B differs from A, so the loop
                    // retries once with B. If B is also rejected, the flag is false and the
                    // account is recovered. If the stored value is still A or is blank, recovery
                    // happens at once.
                    if (rotationRetryAllowed && !current.isNullOrBlank() && current != consumedToken) {
                        log.w { "Refresh token for $accountType was rotated underneath this run, retrying once" }
                        consumedToken = current
                        rotationRetryAllowed = false
                        continue
                    }
                    log.w { "Refresh token invalid for $accountType, recovering" }
                    return recoverInvalidToken(accountManager, account, accountType)
                }
            }
        }
    }

    private suspend fun applyRefresh(
        accountManager: AccountManager,
        account: Account,
        accountType: String,
        response: Auth0TokenResponse,
    ): Result {
        // Claims are parsed from the new access and ID tokens before anything is written. An
        // unparseable response therefore updates nothing, and recoverInvalidToken removes the
        // account.
        JwtParser.parse(response.accessToken, response.idToken)
            .onSuccess { newClaims ->
                authenticator.updateAccount(account, response.accessToken, newClaims)

                val rotatedRefreshToken = response.refreshToken
                // When the response omits a refresh token, the token already stored for the
                // account stays in place for the next run.
                if (rotatedRefreshToken != null) {
                    authenticator.storeRefreshToken(account, rotatedRefreshToken)
                } else {
                    log.w { "Refresh response for $accountType had no refresh_token — keeping the consumed one" }
                }

                scheduler.scheduleNextRefresh(accountType)
                return Result.success()
            }
            .onFailure { error ->
                log.e(error) { "Refreshed token for $accountType is unparseable — recovering" }
                return recoverInvalidToken(accountManager, account, accountType)
            }

        // This code is never reached, but the compiler does not understand that Result.onSuccess | .onFailure are exhaustive
        @Suppress("UNREACHABLE_CODE")
        return Result.failure()
    }

    /**
     * Recovers from an expired or revoked token: removes the account and, for the
     * device account, also removes the user account and re-provisions the device.
     */
    private suspend fun recoverInvalidToken(
        accountManager: AccountManager,
        account: Account,
        accountType: String,
    ): Result {
        // User accounts are removed through userLogoutManager; every other type is removed
        // directly with removeAccountExplicitly.
        val removed = if (accountType == "com.sylera.account.user") {
            userLogoutManager.removeUserAccount(account)
        } else {
            accountManager.removeAccountExplicitly(account)
        }
        // If removal fails the job ends with failure and the account stays as it was, including
        // its rejected token.
        if (!removed) {
            log.e { "Failed to remove $accountType account, cannot recover" }
            return Result.failure()
        }

        // Losing the device account also removes the current user account and then provisions a
        // new device account. The user name is read before removal only so the error log can show
        // it.
        if (accountType == "com.sylera.account.device") {
            val userAccountName = environmentAccounts.user()?.name

            if (!userLogoutManager.removeUserAccount()) {
                log.e { "Failed to remove user account $userAccountName during device recovery" }
                return Result.failure()
            }

            // Success and AlreadyExists both count as recovered and schedule the next device
            // refresh. For Failure, retryable selects retry and anything else selects failure, the
            // same mapping refreshAccountType uses.
            when (val provisioning = deviceProvisioner.ensureDeviceAccount()) {
                ProvisioningResult.Success,
                ProvisioningResult.AlreadyExists,
                -> {
                    log.i { "Device re-provisioned after token invalidation" }
                    scheduler.scheduleNextRefresh(accountType)
                    return Result.success()
                }

                is ProvisioningResult.Failure -> {
                    return if (provisioning.retryable) {
                        log.w { "Device re-provisioning failed transiently ($provisioning)" }
                        Result.retry()
                    } else {
                        log.e { "Device re-provisioning failed permanently ($provisioning)" }
                        Result.failure()
                    }
                }
            }
        }

        // Reached for the user type and for any type other than the device type.
        log.i { "User account removed after token invalidation" }
        return Result.success()
    }

    /**
     * Only the device type is provisioned on demand; a missing account of any other type gives
     * NothingToDo. After provisioning succeeds, accountFor is read again, and a null there still
     * falls through to NothingToDo.
     */
    private suspend fun resolveAccount(accountType: String): ResolveOutcome {
        var account = environmentAccounts.accountFor(accountType)
        if (account == null && accountType == "com.sylera.account.device") {
            when (val provisioning = deviceProvisioner.ensureDeviceAccount()) {
                ProvisioningResult.Success,
                ProvisioningResult.AlreadyExists,
                -> account = environmentAccounts.accountFor(accountType)

                is ProvisioningResult.Failure -> {
                    if (provisioning.retryable) {
                        log.w { "Device provisioning failed transiently ($provisioning), retrying" }
                    } else {
                        log.e { "Device provisioning failed permanently ($provisioning)" }
                    }
                    return ResolveOutcome.ProvisioningFailed(provisioning)
                }
            }
        }

        if (account == null) {
            log.d { "No $accountType account for the active env, nothing to refresh" }
            return ResolveOutcome.NothingToDo
        }

        return ResolveOutcome.Resolved(account)
    }

    private suspend fun refreshAccount(
        account: Account,
        refreshToken: String,
        deviceJwt: String?,
    ): RefreshOutcome {
        // The client is chosen by the account's own type field, not by the input string.
        val client = if (account.type == "com.sylera.account.device") {
            deviceAccountAuth0Client
        } else {
            auth0Client
        }
        client.refreshToken(refreshToken, deviceJwt)
            .onSuccess { response ->
                log.d { "Token refreshed for ${account.type}" }
                return RefreshOutcome.Success(response)
            }
            .onFailure { error ->
                when (error) {
                    is ClientRequestException -> {
                        val status = error.response.status
                        // Only 401 and 403 count as a rejected token and feed the rotation check
                        // in performRefresh. Any other 4xx status, such as 400 or 429, becomes
                        // Retry.
                        if (status == HttpStatusCode.Unauthorized || status == HttpStatusCode.Forbidden) {
                            log.w { "Refresh token invalid for ${account.type} ($status)" }
                            return RefreshOutcome.InvalidToken
                        }
                        log.w(error) { "Client error refreshing ${account.type} ($status)" }
                        return RefreshOutcome.Retry
                    }

                    is ServerResponseException -> {
                        // Reading the 5xx body can fail on its own. A failed read gives a null
                        // body, which leads to Retry below.
                        val jsonBody = runCatching { error.response.bodyAsText() }
                            .onFailure { bodyError ->
                                // Cancellation must propagate instead of being treated as an unreadable body
                                if (bodyError is CancellationException) throw bodyError
                                log.w(bodyError) { "Couldn't read 5xx body for ${account.type} to check for a deny reason" }
                            }
                            .getOrNull()

                        // Only WorkspaceAccessDenied and DeviceUnassigned stop refreshing
                        // permanently. A null body, an unparseable envelope or any other reason is
                        // treated as a transient server error.
                        val reason = jsonBody?.let(::parseDenyReason)
                        when (reason) {
                            DenyReason.WorkspaceAccessDenied,
                            DenyReason.DeviceUnassigned,
                            -> {
                                log.w { "Refresh for ${account.type} denied permanently ($reason)" }
                                return RefreshOutcome.PermanentlyDenied(reason)
                            }

                            else -> {
                                log.w(error) { "Server error refreshing ${account.type} (${error.response.status})" }
                                return RefreshOutcome.Retry
                            }
                        }
                    }

                    is IOException -> {
                        log.w(error) { "Network error refreshing ${account.type}" }
                        return RefreshOutcome.Retry
                    }

                    else -> {
                        log.e(error) { "Unexpected error refreshing ${account.type}" }
                        // Debug builds rethrow the unexpected exception out of doWork; release
                        // builds return Retry instead.
                        if (BuildConfig.DEBUG) throw error else return RefreshOutcome.Retry
                    }
                }
            }

        // This code is unreachable, but compiler cant tell that onFailure/onSuccess is exhaustive
        @Suppress("UNREACHABLE_CODE")
        return RefreshOutcome.Retry
    }

    /**
     * Decodes the Auth0 error envelope and passes its error and description to DenyReasonParser.
     * Only SerializationException is caught here, in which case the result is null.
     */
    private fun parseDenyReason(body: String): DenyReason? {
        val outer = try {
            baseJson.decodeFromString(Auth0ErrorResponse.serializer(), body)
        } catch (error: SerializationException) {
            log.w(error) { "Auth0 error envelope unparseable — cannot extract deny reason" }
            return null
        }
        return DenyReasonParser.parse(error = outer.error, errorDescription = outer.errorDescription)
    }

    /**
     * Result of one refresh call, free of transport details. InvalidToken is kept apart from
     * PermanentlyDenied because only InvalidToken gets the rotated-token retry in performRefresh.
     */
    private sealed interface RefreshOutcome {
        data class Success(
            val response: Auth0TokenResponse,
        ) : RefreshOutcome

        data object InvalidToken : RefreshOutcome

        data class PermanentlyDenied(
            val reason: DenyReason,
        ) : RefreshOutcome

        data object Retry : RefreshOutcome
    }

    /**
     * Result of looking up, or provisioning, the account to refresh. It lets refreshAccountType
     * map each case straight to a worker Result.
     */
    private sealed interface ResolveOutcome {
        data class Resolved(
            val account: Account,
        ) : ResolveOutcome

        data object NothingToDo : ResolveOutcome

        data class ProvisioningFailed(
            val failure: ProvisioningResult.Failure,
        ) : ResolveOutcome
    }

    companion object {
        /**
         * Companion logger shared by every method and every worker instance.
         */
        private val log = logging("TokenRefreshWorker")
    }
}
