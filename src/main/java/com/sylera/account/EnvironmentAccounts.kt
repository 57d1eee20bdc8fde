package com.sylera.account

import android.accounts.Account
import android.accounts.AccountManager
import com.dorritix.environmentbridge.Environment
import kotlinx.coroutines.flow.StateFlow

// Resolves accounts for whichever environment [source] reports as live now.
class EnvironmentAccounts(
    val accountManager: AccountManager,
    private val source: EnvironmentSource,
) {
    val environment: StateFlow<Environment>
        get() = source.environment

    /**
     * A snapshot: the environment may change right after this read, so each accessor below reads
     * it afresh.
     */
    val currentEnvironment: Environment
        get() = source.environment.value

    /**
     * Resolves against the environment at call time, so two calls may hit different environments.
     */
    fun accountFor(type: String): Account? = accountManager.accountFor(type, currentEnvironment)

    fun device(): Account? = accountFor("com.sylera.account.device")

    fun user(): Account? = accountFor("com.sylera.account.user")

    // The user account name for the current environment; see [userAccountNameFor].
    fun userAccountName(): String = accountManager.userAccountNameFor(currentEnvironment)
}
