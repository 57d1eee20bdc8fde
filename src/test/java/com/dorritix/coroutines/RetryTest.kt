/*
 * Checks the retry helpers in their suspend form and their plain form. A shared counter shows how
 * many times the block ran and which failure comes out after the last try.
 */
package com.dorritix.coroutines

import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertThrows
import org.junit.Test
import kotlin.time.Duration.Companion.milliseconds

/** K2: retrying suspend and plain blocks. */
class RetryTest {
    /**
     * The block fails on calls 1 and 2 and returns on call 3, so the result is "done" with exactly
     * 3 calls; the 1 ms minimum delay keeps the waits short.
     */
    @Test fun retriesUntilTheBlockSucceeds() = runBlocking {
        var calls = 0
        val result = retrySuspend(times = 5, minDelay = 1.milliseconds) {
            if (++calls < 3) error("not yet") else "done"
        }
        assertEquals("done", result)
        assertEquals(3, calls)
    }

    @Test fun theLastFailureIsThrownAfterAllTries() {
        var calls = 0
        // `assertThrows` takes a non-suspend lambda, so the suspend retry runs inside
        // `runBlocking` there.
        val e = assertThrows(IllegalStateException::class.java) {
            runBlocking { retrySuspend(times = 3, minDelay = 1.milliseconds) { error("failure ${++calls}") } }
        }
        // All three tries fail, and the message of the third one is rethrown, not the first.
        assertEquals("failure 3", e.message)
        // The plain `retry` rethrows the block's own exception type; two more calls bring the
        // counter from 3 to 5.
        assertThrows(IllegalArgumentException::class.java) { retry(times = 2) { throw IllegalArgumentException("${++calls}") } }
        assertEquals(5, calls)
    }
}
