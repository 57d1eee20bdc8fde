/*
 * Runs a block and captures its outcome in a Result, like runCatching, but rethrows cancellation
 * so coroutine cancellation still propagates.
 */
package com.dorritix.common

import java.util.concurrent.CancellationException

inline fun <T, R> T.runCatchingCooperatively(
    block: T.() -> R
): Result<R> {
    return try {
        Result.success(block())
    } catch (e: CancellationException) {
        throw e
    } catch (e: Throwable) {
        Result.failure(e)
    }
}
