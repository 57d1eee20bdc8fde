package com.dorritix.common

import java.util.concurrent.CancellationException
import kotlin.time.Duration
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.async
import kotlinx.coroutines.withTimeoutOrNull

suspend fun <T> CoroutineScope.awaitWithTimeout(timeout: Duration, block: suspend CoroutineScope.() -> T): Result<T> {
    // The block runs as a child of this scope, so if it fails, that failure can also cancel the
    // scope.
    val job = async(block = block)
    // Cancellation is rethrown rather than captured; the job is always cancelled afterwards.
    return try {
        try {
            // On timeout, withTimeoutOrNull yields null, and that null is wrapped as a success
            // rather than as a failure.
            Result.success(withTimeoutOrNull(timeout) { job.await() } as T)
        } catch (e: CancellationException) {
            throw e
        } catch (e: Throwable) {
            Result.failure(e)
        }
    } finally {
        job.cancel()
    }
}
