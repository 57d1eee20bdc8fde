/*
 * Exposes the active Environment as a StateFlow that starts from a value fetched synchronously and
 * then follows the repository's swaps stream. initBlocking blocks the calling thread until
 * fetchAwaiting returns, then builds the source. That source collects swaps eagerly on a scope
 * running on the IO dispatcher. close cancels that scope, after which the StateFlow keeps its last
 * value but stops updating.
 */
package com.sylera.account

import com.diamondedge.logging.logging
import com.dorritix.common.CloseableResource
import com.dorritix.coroutines.AppDispatchers
import com.dorritix.environmentbridge.Environment
import com.dorritix.environmentbridge.EnvironmentRepository
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.cancel
import kotlinx.coroutines.runBlocking
import kotlinx.coroutines.flow.SharingStarted
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.onEach
import kotlinx.coroutines.flow.stateIn

public class ContentProviderEnvironmentSource private constructor(
    repository: EnvironmentRepository,
    initial: Environment,
    dispatchers: AppDispatchers,
) : EnvironmentSource, CloseableResource {
    /**
     * Owned by this instance and cancelled only by close; it hosts the eager collection of swaps.
     */
    private val _scope = CoroutineScope(SupervisorJob() + dispatchers.IO)
    override val environment: StateFlow<Environment> =
        repository.swaps
            .onEach { new ->
                log.d { "Active env swapped -> ${new.id}" }
            }
            .stateIn(
                scope = _scope,
                started = SharingStarted.Eagerly,
                initialValue = initial,
            )

    override fun close() {
        _scope.cancel()
    }
    public companion object {
        internal val log = logging("ContentProviderEnvironmentSource")

        @Throws(InterruptedException::class)
        public fun initBlocking(
            repository: EnvironmentRepository,
            dispatchers: AppDispatchers,
        ): ContentProviderEnvironmentSource {
            // runBlocking holds the calling thread until the first environment is available, so
            // the StateFlow always starts from a fetched value.
            val initial = runBlocking { repository.fetchAwaiting().environment }
            return ContentProviderEnvironmentSource(
                repository,
                initial,
                dispatchers,
            )
        }
    }
}
