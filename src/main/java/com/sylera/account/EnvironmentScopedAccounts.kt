package com.sylera.account

import android.accounts.Account
import android.accounts.AccountManager
import com.dorritix.environmentbridge.Environment

// The first account of [type] whose `environment` user data matches [environment], or null.
fun AccountManager.accountFor(type: String, environment: Environment): Account? {
    // If several accounts share type and environment, the order from getAccountsByType decides
    // which wins.
    return getAccountsByType(type).firstOrNull {
        // An account without the environment user data gets null here and never matches.
        getUserData(it, "environment") == environment.id
    }
}

// The name of the user account registered for [environment]; falls back to
// AriOSAccount.userAccountName when no such account exists.
fun AccountManager.userAccountNameFor(environment: Environment): String {
    // The fallback name is returned even though no such account exists yet.
    return accountFor("com.sylera.account.user", environment)?.name
        ?: AriOSAccount.userAccountName(environment)
}
