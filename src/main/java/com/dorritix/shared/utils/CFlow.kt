package com.dorritix.shared.utils

import com.diamondedge.logging.logging
import com.dorritix.coroutines.AppDispatchers
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.cancel
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.launchIn
import kotlinx.coroutines.flow.onEach
import org.koin.core.component.KoinComponent
import org.koin.core.component.inject

/**
 * Wraps a [Flow] with methods to be able to collect it.
 * The callback [watch] can be used to collect the flow.
 * @param T type of values emitted by the flow.
 */
class CFlow<T>(private val origin: Flow<T>) : Flow<T> by origin {

    companion object : KoinComponent {
        val log = logging("CFlow")
        val dispatchers by inject<AppDispatchers>()
    }

    /**
     * Each call starts its own collection in a fresh scope on the main dispatcher, so block runs
     * on the main thread.
     */
    fun watch(block: (T) -> Unit): CloseableFlow {
        // SupervisorJob keeps a failure in one watch from cancelling others; nothing cancels this
        // scope except close().
        val scope = CoroutineScope(SupervisorJob() + dispatchers.main)
        log.debug { "CFlow.watch() started - caller MUST call close() to avoid leaks" }
        onEach { block(it) }.launchIn(scope)
        // Closing cancels the collection; after that block is never called again.
        return object : CloseableFlow {
            override fun close() {
                log.debug { "CFlow.watch() closed" }
                scope.cancel()
            }
        }
    }
}
