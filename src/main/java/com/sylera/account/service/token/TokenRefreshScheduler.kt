package com.sylera.account.service.token

import android.accounts.Account
import android.content.Context

import androidx.work.BackoffPolicy
import androidx.work.Constraints
import androidx.work.ExistingWorkPolicy
import androidx.work.NetworkType
import androidx.work.OneTimeWorkRequest
import androidx.work.WorkManager
import androidx.work.workDataOf

import com.sylera.account.EnvironmentAccounts
import com.diamondedge.logging.logging

import java.util.concurrent.TimeUnit

import kotlin.time.Clock
import kotlin.time.Duration
import kotlin.time.Duration.Companion.minutes
import kotlin.time.Duration.Companion.seconds
import kotlin.time.Instant

import org.koin.core.annotation.Provided
import org.koin.core.annotation.Single

/**
 * Schedules and manages token refresh via WorkManager.
 *
 * This scheduler enqueues a [TokenRefreshWorker] one-time work request to a
 * per-account unique work queue, requiring a connected network and using
 * exponential backoff.
 *
 * Two separate queues per account type — one for one-shot triggers and one
 * for scheduled refreshes — so that a one-shot can never cancel or be
 * cancelled by an already-queued scheduled refresh.
 *
 * [scheduleNextRefresh] reads the token expiry from the account UserData and
 * enqueues a one-time request with a delay of (expiry − 5 minutes).
 */
@Single
class TokenRefreshScheduler(
    private val context: Context,
    private val environmentAccounts: EnvironmentAccounts,
    /**
     * Source of the current time used to compute the refresh delay.
     */
    @Provided private val clock: Clock = Clock.System,
) {

    private enum class RefreshLane { TRIGGER, SCHEDULED }

    /**
     * Reads the access token expiry from the account's user data and enqueues
     * a one-time [TokenRefreshWorker] request to the scheduled lane with a
     * delay of (expiry − 5 minutes). Uses
     * [androidx.work.ExistingWorkPolicy.REPLACE] so repeated calls collapse onto
     * the most recent scheduled request.
     *
     * If no account of the type exists, nothing is scheduled. If the account
     * has no numeric expiry stored, falls back to scheduling in 1 minute.
     */
    fun scheduleNextRefresh(accountType: String) {
        // Without an account there is nothing to read an expiry from, so no work is enqueued at
        // all, not even the fallback.
        val account = environmentAccounts.accountFor(accountType) ?: run {
            log.debug { "No $accountType account found, skipping next refresh schedule" }
            return
        }

        // Expiry is read as epoch seconds, matching Instant.fromEpochSeconds below.
        val expiryStr = environmentAccounts.accountManager.getUserData(account, "jwt_expiry")
        // A missing or non-numeric expiry falls back to a short delay so refresh keeps running.
        val expirySeconds = expiryStr?.toLongOrNull()
        // Either a missing value or a non-numeric string lands here, because toLongOrNull yields
        // null for both.
        if (expirySeconds == null) {
            log.error { "No JWT expiry for $accountType — falling back to scheduling in $FALLBACK_DELAY" }
            enqueue(accountType, FALLBACK_DELAY, RefreshLane.SCHEDULED)
            return
        }

        val expiryInstant = Instant.fromEpochSeconds(expirySeconds)
        // Example: expiry 10 minutes from now gives a 5-minute delay; an expiry already within 5
        // minutes, or past, clamps to zero so refresh runs at once.
        val delay = (expiryInstant - clock.now() - REFRESH_BUFFER)
            .coerceAtLeast(Duration.ZERO)

        log.debug { "Next refresh for $accountType in $delay" }
        enqueue(accountType, delay, RefreshLane.SCHEDULED)
    }

    /**
     * Enqueues an immediate refresh on the trigger lane for the account type.
     * Uses [androidx.work.ExistingWorkPolicy.KEEP], so a trigger job that is
     * already queued is kept; the scheduled lane is not touched.
     */
    fun enqueueOneShot(accountType: String) {
        log.debug { "Enqueueing immediate refresh for $accountType (KEEP — keeping any existing job)" }
        enqueue(accountType, Duration.ZERO, RefreshLane.TRIGGER)
    }

    /**
     * Enqueues an immediate one-shot refresh for **both** account types.
     *
     * Uses the same [androidx.work.ExistingWorkPolicy.KEEP] policy as
     * [enqueueOneShot]: if a refresh is already queued, we don't replace it.
     */
    fun enqueueAll() {
        // Only these two account types are refreshed here; each gets its own trigger queue.
        enqueueOneShot("com.sylera.account.device")
        enqueueOneShot("com.sylera.account.user")
    }

    private fun enqueue(accountType: String, delay: Duration, lane: RefreshLane) {
        // The trigger lane keeps an existing job so repeated one-shots do not reset it, while the
        // scheduled lane replaces so only the newest expiry-based delay survives.
        val (uniqueWorkName, policy) = when (lane) {
            RefreshLane.TRIGGER -> triggerWorkName(accountType) to
                ExistingWorkPolicy.KEEP
            RefreshLane.SCHEDULED -> scheduledWorkName(accountType) to
                ExistingWorkPolicy.REPLACE
        }
        // Work waits for a connected network; the initial delay and this constraint both must be
        // met before the worker starts.
        val constraints = Constraints.Builder()
            .setRequiredNetworkType(NetworkType.CONNECTED)
            .build()
        val request = OneTimeWorkRequest.Builder(TokenRefreshWorker::class.java)
            .setInputData(workDataOf(
                KEY_ACCOUNT_TYPE to accountType
            ))
            .setInitialDelay(delay.inWholeSeconds, TimeUnit.SECONDS)
            .setBackoffCriteria(
                BackoffPolicy.EXPONENTIAL,
                30.seconds.inWholeSeconds, TimeUnit.SECONDS,
            )
            .setConstraints(constraints)
            .build()
        WorkManager.getInstance(context).enqueueUniqueWork(uniqueWorkName, policy, request)
    }

    companion object {
        private val log = logging("TokenRefreshScheduler")
        const val KEY_ACCOUNT_TYPE = "account_type"
        /**
         * Trigger and scheduled names differ only by the suffix, so each account type gets two
         * independent unique queues.
         */
        internal fun triggerWorkName(accountType: String) =
            "com.sylera.account.token_refresh.$accountType"
        internal fun scheduledWorkName(accountType: String) =
            "com.sylera.account.token_refresh.$accountType.scheduled"
        private val REFRESH_BUFFER = 5.minutes
        private val FALLBACK_DELAY = 1.minutes
    }

}
