/*
 * Starts token refresh work when a broadcast arrives: the receiver gets the scheduler from Koin
 * and calls enqueueAll for the custom start action or for boot completion, and logs and ignores
 * any other action.
 */
package com.sylera.account.service

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import com.sylera.account.service.token.TokenRefreshScheduler
import com.diamondedge.logging.logging
import org.koin.core.component.KoinComponent
import org.koin.core.component.inject

/**
 * BroadcastReceiver that starts the account-service by triggering token refresh work.
 *
 * Handles two scenarios:
 * - `com.sylera.account.service.action.START` - Manual start trigger
 * - `android.intent.action.BOOT_COMPLETED` - Auto-start on device boot
 */
class AccountServiceStartReceiver : BroadcastReceiver(), KoinComponent {

    /**
     * The lazy injection is resolved only on first use in onReceive, after the application's
     * onCreate has started Koin.
     */
    private val scheduler: TokenRefreshScheduler by inject()

    override fun onReceive(context: Context, intent: Intent) {
        when (intent.action) {
            "com.sylera.account.service.action.START" -> {
                log.info { "Received action=${intent.action}, enqueuing token refresh" }
                scheduler.enqueueAll()
            }
            Intent.ACTION_BOOT_COMPLETED -> {
                log.info { "System Boot completed, enqueuing token refresh" }
                scheduler.enqueueAll()
            }
            else -> {
                // This branch also catches a null action, because intent.action is nullable.
                log.debug { "Ignoring unexpected intent action=${intent.action}" }
            }
        }
    }

    companion object {
        private val log = logging()
    }
}
