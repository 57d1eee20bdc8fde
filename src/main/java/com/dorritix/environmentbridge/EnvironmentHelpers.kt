package com.dorritix.environmentbridge

import com.diamondedge.logging.logging
import com.dorritix.coroutines.AppDispatchers
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Job
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.launch
import kotlin.system.exitProcess

private val log = logging("EnvironmentHelpers")

/**
 * On every env swap, call [beforeExit] then tear the process down via [exitProcess].
 *
 * [beforeExit] runs synchronously before [exitProcess] — same thread, no new coroutines.
 *
 * Returned [Job] is owned by the caller — cancel it on app shutdown if desired.
 */
fun EnvironmentRepository.setupProcessKillOnEnvSwap(
    dispatchers: AppDispatchers,
    beforeExit: () -> Unit = {}
): Job {
    // The SupervisorJob is not tied to any lifecycle, so the collection runs until the caller
    // cancels the returned Job.
    val scope = CoroutineScope(SupervisorJob() + dispatchers.IO)
    return scope.launch {
        swaps.collect { swapped ->
            log.info { "Environment swapped to ${swapped.id}; killing process to re-read on next launch" }
            // If beforeExit throws, exitProcess is skipped and the collection ends with that
            // exception.
            beforeExit()
            // This never returns. Only the first swap collected is acted on, and the snapshot is
            // re-read on the next launch.
            exitProcess(0)
        }
    }
}
