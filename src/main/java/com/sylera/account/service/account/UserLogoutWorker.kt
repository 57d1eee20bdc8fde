/*
 * Reports a user logout to the subscription manager as a WorkManager job and turns each outcome
 * into success, retry or failure. doWork reads the cloud ID, environment and workspace from input
 * data, fetches a device token and sends the request. Any thrown error is classified by
 * toReportResult. Retryable outcomes and a missing token pass through retryOrGiveUp, which
 * compares WorkManager's runAttemptCount with MAX_RETRIES.
 */
package com.sylera.account.service.account

import android.content.Context

import androidx.work.CoroutineWorker
import androidx.work.WorkerParameters

import com.sylera.account.AriOSAccountManager
import com.sylera.account.service.subscriptionmanager.SubscriptionManagerClient
import com.sylera.account.service.subscriptionmanager.model.UserLogoutRequest
import com.diamondedge.logging.logging

import io.ktor.client.plugins.ClientRequestException
import io.ktor.client.plugins.ResponseException
import io.ktor.client.plugins.ServerResponseException
import io.ktor.http.HttpStatusCode

import java.io.IOException
import java.util.concurrent.CancellationException

import org.koin.core.component.KoinComponent
import org.koin.core.component.inject

/**
 * WorkManager worker that reports a user logout to the subscription-manager.
 *
 * The user's cloud ID is read from the input data and the device token is resolved
 * internally via the Koin-injected [AriOSAccountManager].
 */
class UserLogoutWorker(
    context: Context,
    params: WorkerParameters,
) : CoroutineWorker(context, params), KoinComponent {

    companion object {
        private val log = logging("UserLogoutWorker")

        /**
         * runAttemptCount starts at 0, so at most eleven runs happen: counts 0 to 9 ask for a
         * retry and count 10 gives up.
         */
        private const val MAX_RETRIES = 10

        /**
         * These are the only 4xx statuses that are retried; any other client error ends the work
         * as a failure.
         */
        private val RETRYABLE_CLIENT_ERRORS = setOf(
            HttpStatusCode.Unauthorized,
            HttpStatusCode.Forbidden,
            HttpStatusCode.RequestTimeout,
            HttpStatusCode.TooManyRequests,
        )

        enum class SubMgrOpResult { SUCCESS, RETRYABLE, NON_RETRYABLE }
    }

    private val subscriptionManagerClient: SubscriptionManagerClient by inject()
    private val accountManager: AriOSAccountManager by inject()

    override suspend fun doWork(): Result {
        // A missing cloud ID can't be fixed by retrying, so the work fails at once.
        val userCloudId = inputData.getString("user_cloud_id") ?: run {
            log.e { "Can't report logout without user_cloud_id" }
            return Result.failure()
        }
        val environmentId = inputData.getString("environment_id")
        val workspaceId = inputData.getString("workspace_id")

        // A missing token goes through the retry limit instead of failing, so a later run can pick
        // it up.
        val deviceToken = accountManager.getDeviceToken()
            ?: return retryOrGiveUp("no device token available yet")

        log.d { "Reporting user logout: userCloudId=$userCloudId, env=$environmentId, workspace=$workspaceId" }

        val reportUserLogoutResult: SubMgrOpResult = try {
            val request = UserLogoutRequest(
                userCloudId = userCloudId,
                workspace = workspaceId,
            )
            subscriptionManagerClient.reportUserLogout(request, deviceToken)
            log.i { "Reported user logout for $userCloudId" }
            SubMgrOpResult.SUCCESS
        } catch (e: CancellationException) {
            throw e
        } catch (e: Throwable) {
            e.toReportResult()
        }

        return when (reportUserLogoutResult) {
            SubMgrOpResult.SUCCESS -> Result.success()
            SubMgrOpResult.RETRYABLE -> retryOrGiveUp("retryable subscription manager error")
            SubMgrOpResult.NON_RETRYABLE -> Result.failure()
        }
    }

    private fun retryOrGiveUp(reason: String): Result {
        // For example, a run with runAttemptCount 10 returns failure, while a run with 3 returns
        // retry and logs attempt 4.
        return if (runAttemptCount >= MAX_RETRIES) {
            log.e { "Giving up reporting logout after $runAttemptCount attempts: $reason" }
            Result.failure()
        } else {
            log.w { "$reason, retrying (attempt ${runAttemptCount + 1})" }
            Result.retry()
        }
    }

    /**
     * Branch order matters: ClientRequestException and ServerResponseException are subclasses of
     * ResponseException, so the ResponseException branch only catches the remaining response
     * errors, where only 429 is retried.
     */
    private fun Throwable.toReportResult(): SubMgrOpResult = when (this) {
        is ClientRequestException -> {
            val status = response.status
            if (status in RETRYABLE_CLIENT_ERRORS) {
                log.w { "User logout report rejected with $status, retrying" }
                SubMgrOpResult.RETRYABLE
            } else {
                log.e(this) { "User logout report rejected with $status, giving up" }
                SubMgrOpResult.NON_RETRYABLE
            }
        }
        is ServerResponseException -> {
            log.w { "subscription-manager returned ${response.status}, retrying" }
            SubMgrOpResult.RETRYABLE
        }
        is IOException -> {
            log.w(this) { "Network error when reporting user logout, retrying" }
            SubMgrOpResult.RETRYABLE
        }
        is ResponseException -> if (response.status == HttpStatusCode.TooManyRequests) {
            SubMgrOpResult.RETRYABLE
        } else {
            SubMgrOpResult.NON_RETRYABLE
        }
        else -> {
            log.e(this) { "Unexpected error when reporting user logout" }
            SubMgrOpResult.NON_RETRYABLE
        }
    }
}
