package com.sylera.account.service.account

/**
 * The user-identifying fields a [UserLogoutWorker] needs, captured before an account is removed so
 * the logout can still be reported after the account (and therefore the source of this data) no
 * longer exists.
 */
data class UserLogoutSnapshot(
    val userCloudId: String,
    val environmentId: String,
    val workspaceId: String?,
)
