/*
 * Lazily binds an Android service and caches the converted binder in a state flow that callers
 * read without locking. A mutex lets only one caller at a time run the binding, while the current
 * ServiceConnection is kept in an atomic reference. Each connection callback checks that
 * reference, so events from a connection that was replaced or dropped do nothing. Unbinding,
 * binding failures and cancellation all go through discard, which clears the cache so the next
 * getService binds again.
 */
package com.sylera.ipc

import android.content.ComponentName
import android.content.Context
import android.content.Intent
import android.content.ServiceConnection
import android.os.IBinder
import com.diamondedge.logging.logging
import java.util.concurrent.atomic.AtomicReference
import kotlin.coroutines.resume
import kotlin.coroutines.resumeWithException
import kotlinx.coroutines.CancellableContinuation
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.suspendCancellableCoroutine
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock

/**
 * Resolves a bound service through a suspending, cancellation-aware lookup.
 *
 * The first call to [getService] binds to the target service and suspends until the binding
 * completes. Subsequent calls return the already bound instance. Binding failures, and
 * service disconnections, are surfaced to the caller as an [IllegalStateException] instead
 * of an indefinite wait. The current binding can be released by calling [unbind].
 */
class ServiceProvider<T>(
    private val applicationContext: Context,
    private val bindingIntent: Intent,
    private val binderToService: (IBinder) -> T,
) {
    /**
     * Builds an explicit intent that targets the service by package and class name.
     */
    constructor(
        applicationContext: Context,
        packageName: String,
        className: String,
        binderToService: (IBinder) -> T,
    ) : this(
        applicationContext = applicationContext,
        bindingIntent = Intent().setClassName(packageName, className),
        binderToService = binderToService,
    )

    /**
     * Holds the bound service; it is null until onServiceConnected runs and is set back to null by
     * discard.
     */
    private val service = MutableStateFlow<T?>(null)

    /**
     * Holds the connection of the pending or current binding; its identity decides which callbacks
     * still count.
     */
    private val activeConnection = AtomicReference<ServiceConnection?>(null)

    /**
     * Serializes binding so that callers arriving together start only one bindService.
     */
    private val mutex = Mutex()

    suspend fun getService(): T {
        // Fast path without the lock when a service is already cached.
        service.value?.let { return it }

        return mutex.withLock {
            // Checked again under the lock because another caller may have finished binding while
            // this one waited.
            service.value ?: bindService()
        }
    }

    fun unbind() {
        activeConnection.get()?.let(::discard)
    }

    /**
     * Drops [connection] if it is still the active one, clears the cached service and unbinds.
     */
    private fun discard(connection: ServiceConnection) {
        // compareAndSet lets only the first of several racing callers clear the cache and unbind,
        // and stops a stale connection from clearing a newer one.
        if (!activeConnection.compareAndSet(connection, null)) {
            return
        }

        service.value = null

        try {
            applicationContext.unbindService(connection)
        } catch (exception: IllegalArgumentException) {
            log.w(exception) { "Not bound to $bindingIntent, nothing to unbind" }
        }

        log.d { "Unbound from service $bindingIntent" }
    }

    private suspend fun bindService(): T = suspendCancellableCoroutine { continuation ->
        log.d { "Binding using $bindingIntent" }

        // lateinit lets the anonymous object refer to itself for the identity check and for
        // discard.
        lateinit var connection: ServiceConnection

        connection = object : ServiceConnection {
            override fun onServiceConnected(name: ComponentName?, binder: IBinder) {
                if (activeConnection.get() !== connection) {
                    return
                }

                val boundService = binderToService(binder)
                service.value = boundService

                // Guards against resuming a continuation that was already cancelled or completed.
                if (continuation.isActive) {
                    continuation.resume(boundService)
                }

                log.d { "Connected to service $bindingIntent" }
            }

            override fun onServiceDisconnected(name: ComponentName?) {
                log.d { "Disconnected from service $bindingIntent" }
                discard(connection)

                // Fails the caller only if this comes before onServiceConnected; a later
                // disconnect just clears the cache.
                failPendingBind(
                    continuation = continuation,
                    reason = "Service $bindingIntent died before the binding completed",
                )
            }

            override fun onBindingDied(name: ComponentName?) {
                log.d { "Binding died for service $bindingIntent" }
                discard(connection)

                failPendingBind(
                    continuation = continuation,
                    reason = "Binding to $bindingIntent died",
                )
            }

            override fun onNullBinding(name: ComponentName?) {
                log.w { "Service $bindingIntent returned a null binder" }
                discard(connection)

                failPendingBind(
                    continuation = continuation,
                    reason = "Service $bindingIntent returned a null binder",
                )
            }
        }

        // Registered before bindService so that a callback arriving early passes the identity
        // check.
        activeConnection.set(connection)

        // Cancellation while waiting drops the connection, so a late onServiceConnected is
        // ignored.
        continuation.invokeOnCancellation {
            log.d { "Coroutine got cancelled, unbinding..." }
            discard(connection)
        }

        val bound = applicationContext.bindService(
            bindingIntent,
            connection,
            Context.BIND_AUTO_CREATE,
        )

        if (!bound) {
            log.w { "bindService() refused $bindingIntent" }

            // Clears the active connection and tries to unbind before the waiting caller is
            // failed.
            discard(connection)

            failPendingBind(
                continuation = continuation,
                reason = "Could not bind to $bindingIntent",
            )
        }
    }

    private fun failPendingBind(continuation: CancellableContinuation<T>, reason: String) {
        // Makes sure the continuation is resumed at most once across all failure paths.
        if (continuation.isActive) {
            continuation.resumeWithException(IllegalStateException(reason))
        }
    }

    companion object {
        private val log = logging()
    }
}
