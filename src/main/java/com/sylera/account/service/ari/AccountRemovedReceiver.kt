/*
 * Handles account-removed broadcasts. When the removed account's type matches the device account
 * type, it asks the Koin-injected TokenRefreshScheduler for a one-shot job keyed by that same type
 * string; any other action or account type is ignored.
 */
package com.sylera.account.service.ari

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import com.sylera.account.service.token.TokenRefreshScheduler
import com.diamondedge.logging.logging
import org.koin.core.component.KoinComponent
import org.koin.core.component.inject

/**
 * Listens for `ACCOUNT_REMOVED` broadcasts and enqueues immediate re-provisioning
 * work when the device account is removed.
 */
public class AccountRemovedReceiver : BroadcastReceiver(), KoinComponent {
    private val scheduler: TokenRefreshScheduler by inject()

    override fun onReceive(context: Context, intent: Intent) {
        if (intent.action != android.accounts.AccountManager.ACTION_ACCOUNT_REMOVED) return

        val accountType = intent.getStringExtra(android.accounts.AccountManager.KEY_ACCOUNT_TYPE)
        // A broadcast without the account-type extra gives null, which fails this comparison, so
        // no work is enqueued.
        if (accountType == "com.sylera.account.device") {
            log.debug { "Device account removed, enqueueing immediate re-provisioning work" }
            scheduler.enqueueOneShot("com.sylera.account.device")
        }
    }

    companion object {
        private val log = logging()
    }
}
