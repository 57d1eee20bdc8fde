package com.sylera.account.service.account

import android.accounts.Account
import android.content.Context

import androidx.work.BackoffPolicy
import androidx.work.Constraints
import androidx.work.NetworkType
import androidx.work.OneTimeWorkRequest
import androidx.work.WorkManager
import androidx.work.workDataOf

import com.sylera.account.EnvironmentAccounts
import com.diamondedge.logging.logging

import java.util.concurrent.TimeUnit

import kotlin.time.DurationUnit
import kotlin.time.toDuration

import org.koin.core.annotation.Single

/**
 * Removes USER accounts and reports user logouts through WorkManager.
 */
@Single
class UserLogoutManager(
    private val context: Context,
    private val environmentAccounts: EnvironmentAccounts,
) {

    /**
     * Removes [userAccount], or the current environment's USER account when none is given, and
     * reports the logout once the removal succeeded.
     *
     * @return true when there was nothing to remove or the removal succeeded, false when there was
     * an account to remove but it could not be removed.
     */
    fun removeUserAccount(userAccount: Account? = null): Boolean {
        val account = userAccount ?: environmentAccounts.user()
        if (account == null) {
            log.d { "No USER account for the active env, nothing to remove" }
            return true
        }

        val snapshot = getUserSnapshot(account)
        // The snapshot is taken before this call because the user data it reads is gone once the
        // account is removed. When removal fails, no logout is reported.
        if (!environmentAccounts.accountManager.removeAccountExplicitly(account)) {
            log.e { "removeAccountExplicitly returned false for ${account.name}" }
            return false
        }
        log.i { "USER account removed (env=${environmentAccounts.currentEnvironment.id})" }

        // An account without a sub gives a null snapshot and is removed silently, with no logout
        // report.
        snapshot?.let(::reportLogout)
        return true
    }

    /**
     * The logout detail the account records, snapshotted so it is still available after [account] has
     * been removed. Returns null when there is no `sub` to report against.
     */
    fun getUserSnapshot(account: Account): UserLogoutSnapshot? {
        val accountManager = environmentAccounts.accountManager
        // An account without `sub` cannot be reported.
        val userCloudId = accountManager.getUserData(account, "sub")
        // A blank sub counts as missing, so no worker is enqueued with an empty user id.
        if (userCloudId.isNullOrBlank()) {
            log.w { "USER account ${account.name} has no sub, nothing to report" }
            return null
        }

        return UserLogoutSnapshot(
            userCloudId = userCloudId,
            environmentId = environmentAccounts.currentEnvironment.id,
            workspaceId = accountManager.getUserData(account, KEY_WORKSPACE_ID),
        )
    }

    /**
     * Enqueues a [UserLogoutWorker] that reports the logout once the network is connected. [snapshot]
     * must be taken BEFORE the account is gone — once it is removed there is nothing to read the
     * detail back from.
     */
    fun reportLogout(snapshot: UserLogoutSnapshot) {
        log.i {
            "Reporting user logout (env=${snapshot.environmentId}, ucId=${snapshot.userCloudId}, " +
                "workspace=${snapshot.workspaceId})"
        }

        // The work survives process death and waits for network. A retry waits 10 seconds first
        // and the delay then grows exponentially, so an offline logout is still reported later.
        val workRequest = OneTimeWorkRequest.Builder(UserLogoutWorker::class.java)
            .setInputData(
                workDataOf(
                    KEY_USER_CLOUD_ID to snapshot.userCloudId,
                    KEY_ENVIRONMENT_ID to snapshot.environmentId,
                    KEY_WORKSPACE_ID to snapshot.workspaceId,
                ),
            )
            .addTag(WORK_TAG)
            .setConstraints(
                Constraints.Builder()
                    .setRequiredNetworkType(NetworkType.CONNECTED)
                    .build(),
            )
            .setBackoffCriteria(
                BackoffPolicy.EXPONENTIAL,
                BACKOFF_DELAY.inWholeSeconds,
                TimeUnit.SECONDS,
            )
            .build()

        // Each call enqueues a separate request with no unique-work name, so reporting the same
        // snapshot twice enqueues two workers.
        WorkManager.getInstance(context).enqueue(workRequest)
    }

    companion object {
        private val log = logging("UserLogoutManager")

        const val WORK_TAG = "com.sylera.account.user_logout"

        const val KEY_USER_CLOUD_ID = "user_cloud_id"
        const val KEY_ENVIRONMENT_ID = "environment_id"
        const val KEY_WORKSPACE_ID = "workspace_id"

        private val BACKOFF_DELAY = 10.toDuration(DurationUnit.SECONDS)
    }
}
