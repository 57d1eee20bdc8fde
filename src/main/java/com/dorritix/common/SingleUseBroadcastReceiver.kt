/*
 * Registers a caller-built broadcast receiver and suspends until it delivers its first value,
 * returning that value as a success, or a failure once the timeout elapses. The provider receives
 * a callback to call with a result, and the first call resumes the coroutine and unregisters the
 * receiver. The null that withTimeoutOrNull yields on timeout becomes the failed Result.
 */
@file:Suppress("INVISIBLE_MEMBER", "INVISIBLE_REFERENCE")

package com.dorritix.common

import android.content.BroadcastReceiver
import android.content.Context
import android.content.IntentFilter
import com.diamondedge.logging.KmLogging
import com.diamondedge.logging.logging
import com.dorritix.common.extensions.registerReceiver
import kotlin.coroutines.resume
import kotlin.time.Duration
import kotlinx.coroutines.suspendCancellableCoroutine
import kotlinx.coroutines.withTimeoutOrNull

private val log = logging("SingleUseBroadcastReceiver")

suspend fun <T> Context.singleUseBroadcastReceiver(
    intentFilter: IntentFilter,
    timeout: Duration,
    exported: Boolean,
    onReceiverRegistered: () -> Unit = {},
    broadcastReceiverProvider: ((T) -> Unit) -> BroadcastReceiver,
): Result<T> = withTimeoutOrNull(timeout) {
    if (KmLogging.isLoggingDebug) {
        log.debugApi(log.tagName, "Starting single-use broadcast receiver")
    }
    Result.success(suspendCancellableCoroutine<T> { cont ->
        if (KmLogging.isLoggingDebug) {
            log.debugApi(log.tagName, "Creating broadcast receiver")
        }
        lateinit var broadcastReceiver: BroadcastReceiver
        // lateinit lets the callback lambda refer to the receiver it is being passed to build.
        broadcastReceiver = broadcastReceiverProvider { result ->
            if (cont.isActive) {
                if (KmLogging.isLoggingDebug) {
                    log.debugApi(log.tagName, "Broadcast receiver emitted first result")
                }
                unregisterReceiver(broadcastReceiver)
                cont.resume(result)
            }
        }

        if (KmLogging.isLoggingDebug) {
            log.debugApi(log.tagName, "Registering broadcast receiver")
        }
        registerReceiver(broadcastReceiver, intentFilter, exported)
        // Runs after registration, so an action that triggers the broadcast cannot fire before the
        // receiver is listening.
        onReceiverRegistered()

        // The first result unregisters the receiver; a timeout cancels this continuation, which does.
        cont.invokeOnCancellation {
            if (KmLogging.isLoggingDebug) {
                log.debugApi(log.tagName, "Unregistering broadcast receiver")
            }
            unregisterReceiver(broadcastReceiver)
        }
    })
} ?: run {
    if (KmLogging.isLoggingWarning) {
        log.warnApi(log.tagName, "Broadcast receiver timed out after $timeout", null)
    }
    Result.failure(Exception("Broadcast receiver timed out"))
}
