package com.dorritix.common

import java.util.concurrent.CancellationException
import kotlin.time.Duration
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.async
import kotlinx.coroutines.TimeoutCancellationException
import kotlinx.coroutines.withTimeout

suspend fun <T> CoroutineScope.awaitWithTimeout(timeout: Duration, block: suspend CoroutineScope.() -> T): Result<T> {
    // The block runs as a child of this scope, so if it fails, that failure can also cancel the
    // scope.
    val job = async(block = block)
    // Cancellation is rethrown rather than captured; the job is always cancelled afterwards.
    return try {
        try {
            // On timeout, withTimeout throws, and that timeout is reported as a failure
            // rather than rethrown as cancellation.
            Result.success(withTimeout(timeout) { job.await() })
        } catch (e: TimeoutCancellationException) {
            Result.failure(e)
        } catch (e: CancellationException) {
            throw e
        } catch (e: Throwable) {
            Result.failure(e)
        }
    } finally {
        job.cancel()
    }
}
