@file:JvmName("UserAccountWriterKt")

package com.sylera.account.service.account

import android.accounts.AccountManager
import android.os.Bundle

/**
 * The result bundle of a successful USER account addition: the account name and the USER
 * account type.
 */
fun userAccountResultBundle(accountName: String) = Bundle().apply {
    // Uses the same name and type as the account created in UserAccountWriter.write, so the bundle
    // points at that account.
    putString(AccountManager.KEY_ACCOUNT_NAME, accountName)
    putString(AccountManager.KEY_ACCOUNT_TYPE, "com.sylera.account.user")
}
