package com.sylera.account.service.token

import java.util.concurrent.ConcurrentHashMap

import kotlinx.coroutines.sync.Mutex

import org.koin.core.annotation.Single

/**
 * Per-account-type [Mutex] registry.
 *
 * Singleton so that all callers share one lock instance for any given
 * account type. The lock is keyed by account type rather than account
 * identity, so callers contend on the same mutex regardless of whether the
 * Android [android.accounts.AccountManager] handed out the same
 * [android.accounts.Account] object.
 */
@Single
class TokenRefreshLocks {
    /**
     * One mutex per account type, created lazily and never removed; computeIfAbsent makes
     * concurrent first calls receive the same instance.
     */
    private val locks = ConcurrentHashMap<String, Mutex>()

    fun lockFor(accountType: String): Mutex =
        locks.computeIfAbsent(accountType) { Mutex() }
}
