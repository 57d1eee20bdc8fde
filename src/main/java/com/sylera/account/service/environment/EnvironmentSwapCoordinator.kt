package com.sylera.account.service.environment

import com.sylera.account.service.token.TokenRefreshScheduler
import com.diamondedge.logging.logging
import com.dorritix.coroutines.AppDispatchers
import com.dorritix.environmentbridge.Environment

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.launch
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock

import org.koin.core.annotation.Single

/**
 * Switches the active environment and re-enqueues token refresh in one serialized step.
 * [mutex] keeps concurrent swaps from interleaving.
 */
@Single
class EnvironmentSwapCoordinator(
    private val registry: EnvironmentRegistry,
    private val tokenRefreshScheduler: TokenRefreshScheduler,
    dispatchers: AppDispatchers,
) {
    private val mutex = Mutex()
    /**
     * SupervisorJob keeps one failed swap from cancelling the scope and later swaps.
     */
    private val scope = CoroutineScope(SupervisorJob() + dispatchers.IO)

    /** Fire-and-forget entry point; see [swapTo] for the suspending form. */
    fun swap(environment: Environment) {
        // Swaps launched this way may complete in any order; the last to take the mutex wins.
        scope.launch { swapTo(environment) }
    }

    /**
     * Suspending swap. Re-selecting the active environment does nothing.
     */
    suspend fun swapTo(environment: Environment) {
        mutex.withLock {
            // The check sits inside the lock so two callers asking for the same environment cannot
            // both pass it and enqueue refresh twice.
            if (registry.active.value == environment) {
                log.debug { "Already on ${environment.id}; nothing to swap" }
                return@withLock
            }

            log.info { "Swapping environment -> ${environment.id} (accounts preserved)" }
            registry.setActive(environment)
            // Runs after setActive so refreshed tokens target the new environment.
            tokenRefreshScheduler.enqueueAll()
        }
    }

    companion object {
        private val log = logging()
    }
}
