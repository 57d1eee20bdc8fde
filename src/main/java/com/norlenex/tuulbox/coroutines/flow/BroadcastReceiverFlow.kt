package com.norlenex.tuulbox.coroutines.flow

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import androidx.core.content.ContextCompat
import com.norlenex.tuulbox.coroutines.applicationContext
import kotlinx.coroutines.channels.awaitClose
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.callbackFlow

/**
 * Each collector registers its own receiver on the application context, and it stays registered
 * only while that collection runs.
 */
fun broadcastReceiverFlow(
    intentFilter: IntentFilter,
    flags: Int = ContextCompat.RECEIVER_NOT_EXPORTED
): Flow<Intent> = callbackFlow {
    val broadcastReceiver = object : BroadcastReceiver() {
        override fun onReceive(context: Context?, intent: Intent?) {
            // Null intents are skipped. trySend never suspends, so onReceive returns without
            // blocking.
            intent?.let { trySend(it) }
        }
    }

    ContextCompat.registerReceiver(applicationContext, broadcastReceiver, intentFilter, flags)
    // Unregistering here pairs with the registration above, so a cancelled collector leaves no
    // receiver behind.
    awaitClose { applicationContext.unregisterReceiver(broadcastReceiver) }
}
