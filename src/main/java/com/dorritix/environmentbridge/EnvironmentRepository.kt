package com.dorritix.environmentbridge

import android.content.Context
import android.database.ContentObserver
import android.os.Handler
import android.os.Looper
import com.diamondedge.logging.logging
import com.dorritix.coroutines.AppDispatchers
import com.dorritix.coroutines.retrySuspend
import kotlin.time.Duration
import kotlin.time.Duration.Companion.milliseconds
import kotlin.time.Duration.Companion.seconds
import kotlinx.coroutines.channels.awaitClose
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.callbackFlow
import kotlinx.coroutines.flow.flowOn
import kotlinx.coroutines.flow.mapNotNull
import kotlinx.coroutines.flow.onEach
import kotlinx.coroutines.withContext
import kotlinx.coroutines.withTimeoutOrNull

/**
 * High-level repository for consuming the active Environment.
 * Uses coroutines and Flow to provide reactive updates and suspendable retrieval.
 */
class EnvironmentRepository private constructor(
    private val appContext: Context,
    private val client: EnvironmentClient,
    private val dispatchers: AppDispatchers,
) {
    /**
     * Keeps the application context so the repository does not hold on to an Activity.
     */
    constructor(appContext: Context, dispatchers: AppDispatchers) : this(
        appContext.applicationContext,
        EnvironmentClient(appContext),
        dispatchers,
    )

    /**
     * Fetches the current environment, suspending until it is resolved.
     * 
     * This performs a retry loop on the IO dispatcher if the
     * provider is temporarily unavailable.
     *
     * @return The current EnvironmentSnapshot.
     */
    suspend fun fetchAwaiting(): EnvironmentSnapshot = withContext(dispatchers.IO) {
        retrySuspend(
            minDelay = MIN_RETRY_DELAY,
            maxDelay = MAX_RETRY_DELAY,
        ) {
            // Throwing turns a missing snapshot into a failure that retrySuspend retries, with
            // delays between 250 ms and 5 s.
            fetchOrNull() ?: error("Environment provider unavailable")
        }
    }

    /**
     * Awaiting the environment with a timeout.
     *
     * @param timeout The maximum duration to wait.
     * @return The EnvironmentSnapshot or null if the timeout is reached.
     */
    suspend fun fetchAwaitingWithTimeout(timeout: Duration = DEFAULT_TIMEOUT): EnvironmentSnapshot? =
        withTimeoutOrNull(timeout) { fetchAwaiting() }.also { 
            // A null result here only means the timeout expired, because fetchAwaiting itself
            // never returns null.
            if (it == null) log.warn { "Environment unresolved within $timeout" }
        }

    /**
     * Blocks on the provider, so callers run it on the IO dispatcher.
     */
    internal fun fetchOrNull(): EnvironmentSnapshot? {
        val snapshot = client.loadBlocking()
        if (snapshot != null) {
            log.debug { "Resolved active env '${snapshot.environment.id}' from provider" }
        }
        return snapshot
    }

    /**
     * A cold Flow that emits the active environment whenever the environment configuration changes.
     */
    val swaps: Flow<Environment> = observeEnvironmentChanges()
        .mapNotNull { fetchOrNull()?.environment }
        .onEach { env -> log.debug { "Environment swapped -> ${env.id}" } }
        .flowOn(dispatchers.IO)

    /**
     * Emits once per content change and never at subscription, so a collector waits for the first
     * change before it gets any environment.
     */
    private fun observeEnvironmentChanges(): Flow<Unit> = callbackFlow {
        val handler = Handler(Looper.getMainLooper())
        val observer = object : ContentObserver(handler) {
            override fun onChange(selfChange: Boolean) {
                // trySend never suspends on the main-looper callback; if the channel buffer is
                // full the signal is dropped.
                trySend(Unit)
            }
        }
        // Passing false watches only this exact URI and not its descendants.
        appContext.contentResolver.registerContentObserver(
            EnvironmentContract.CONFIG_URI,
            false,
            observer,
        )
        // Keeps the flow open until the collector cancels, then unregisters the observer so it
        // does not outlive the collection.
        awaitClose { appContext.contentResolver.unregisterContentObserver(observer) }
    }

    private companion object {
        val log = logging()
        val MIN_RETRY_DELAY = 250.milliseconds
        val MAX_RETRY_DELAY = 5.seconds
        val DEFAULT_TIMEOUT = 15.seconds
    }
}
