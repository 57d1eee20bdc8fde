package com.dorritix.shared.utils

import com.diamondedge.logging.logging
import com.dorritix.coroutines.AppDispatchers
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.cancel
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.launchIn
import kotlinx.coroutines.flow.onEach
import org.koin.core.component.KoinComponent
import org.koin.core.component.inject

/**
 * Wraps a [StateFlow] with methods to be able to collect it.
 * The callback [watch] can be used to collect the flow.
 * @param T type of values emitted by the flow.
 */
class CStateFlow<T>(private val origin: StateFlow<T>) : StateFlow<T> by origin {

    companion object : KoinComponent {
        val log = logging("CStateFlow")
        val dispatchers by inject<AppDispatchers>()
    }

    /** Watch all values of this flow.
     *
     * @param block callback for when a value changes
     * @return <b>must</b> close the returned object to remove notification of changes or memory leaks.
     */
    fun watch(block: (T) -> Unit): CloseableFlow {
        // A new scope per watch means every caller gets an independent collection that only its
        // own close() stops.
        val scope = CoroutineScope(SupervisorJob() + dispatchers.main)
        log.debug { "CStateFlow.watch() started - caller MUST call close() to avoid leaks" }
        // A StateFlow emits its current value first, so block runs at once with the present state,
        // then on each distinct change.
        onEach { block(it) }.launchIn(scope)

        // The collection never ends by itself because a StateFlow never completes, so this handle
        // is the only way to stop it.
        return object : CloseableFlow {
            override fun close() {
                log.debug { "CStateFlow.watch() closed" }
                scope.cancel()
            }
        }
    }
}
