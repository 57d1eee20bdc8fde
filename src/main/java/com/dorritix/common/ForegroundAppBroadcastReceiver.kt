/*
 * Listens for a broadcast announcing a foreground app change and publishes the string extra it
 * carries through a read-only StateFlow. Registration happens in the constructor, with exported
 * set to false, and lasts until close.
 */
package com.dorritix.common

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import com.diamondedge.logging.logging
import com.dorritix.common.extensions.registerReceiver
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.asStateFlow

class ForegroundAppBroadcastReceiver(
    private val context: Context,
) : CloseableResource {
    /**
     * Stays null until the first matching broadcast arrives. A broadcast without the extra also
     * resets it to null, since getStringExtra returns null then.
     */
    private val _foregroundApp = MutableStateFlow<String?>(null)
    val foregroundApp = _foregroundApp.asStateFlow()

    private val receiver: BroadcastReceiver = object : BroadcastReceiver() {
        override fun onReceive(context: Context?, intent: Intent) {
            if (intent.action == INTENT_ACTION_FOREGROUND_APP_CHANGED) {
                _foregroundApp.value = intent.getStringExtra(FOREGROUND_APP_EXTRA)
            }
        }
    }

    init {
        val filter = IntentFilter().apply {
            addAction(INTENT_ACTION_FOREGROUND_APP_CHANGED)
        }
        context.registerReceiver(receiver, filter, exported = false)
    }

    /**
     * Call this once. unregisterReceiver throws for a receiver that is no longer registered. After
     * closing, foregroundApp keeps its last value but stops updating.
     */
    override fun close() {
        context.unregisterReceiver(receiver)
    }

    companion object {
        private val log = logging()

        const val INTENT_ACTION_FOREGROUND_APP_CHANGED =
            "com.almer.commander.action.FOREGROUND_APP_CHANGED"

        const val FOREGROUND_APP_EXTRA =
            "com.almer.commander.extra.FOREGROUND_APP"
    }
}
