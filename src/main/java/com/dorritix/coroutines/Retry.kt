/*
 * Runs a block until it returns, letting only the final attempt's failure escape. The suspending
 * variant waits between failures with a growing, capped delay and stops retrying once the
 * coroutine is cancelled; the blocking variant retries immediately.
 */
package com.dorritix.coroutines

import com.diamondedge.logging.logging
import kotlin.time.Duration
import kotlin.time.Duration.Companion.milliseconds
import kotlin.time.Duration.Companion.seconds
import kotlinx.coroutines.currentCoroutineContext
import kotlinx.coroutines.delay
import kotlinx.coroutines.ensureActive

private val log = logging("com.dorritix.coroutines.RetryKt")

suspend fun <T> retrySuspend(
    times: Int = Int.MAX_VALUE,
    minDelay: Duration = 100.milliseconds,
    maxDelay: Duration = 1.seconds,
    factor: Double = 2.0,
    block: suspend () -> T
): T {
    var currentDelay = minDelay
    // Only times - 1 attempts are guarded; with times of 1 or less the loop is skipped and block
    // runs once, unguarded.
    repeat(times - 1) {
        try {
            return block()
        } catch (e: Throwable) {
            // Throws if the coroutine was cancelled, instead of treating cancellation as a failed
            // attempt.
            currentCoroutineContext().ensureActive()
            log.w { "Failed attempt $it because of ${e.message}" }
        }

        delay(currentDelay)
        // With the defaults the waits are 100, 200, 400 and 800 ms, then 1 s from then on.
        currentDelay = (currentDelay * factor).coerceAtMost(maxDelay)
    }

    return block() // last attempt
}

fun <T> retry(
    times: Int = Int.MAX_VALUE,
    block: () -> T
): T {
    // Catches Exception only, so Errors escape on the first attempt.
    repeat(times - 1) {
        try {
            return block()
        } catch (e: Exception) {
            log.w { "Failed attempt $it because of ${e.message}" }
            log.w { e.stackTraceToString() }
        }
    }

    return block() // last attempt
}
