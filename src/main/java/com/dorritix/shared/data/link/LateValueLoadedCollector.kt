package com.dorritix.shared.data.link

import com.dorritix.shared.blebridge.link.LateValue
import kotlinx.coroutines.flow.FlowCollector

/**
 * Collector that logs every emission and forwards only [LateValue.Loaded] values.
 */
class LateValueLoadedCollector<T>(private val collector: FlowCollector<T>) : FlowCollector<T> {

    override suspend fun emit(value: T) {
        LinkRepositoryImpl.log.debug { value.toString() }
        // Values that are not Loaded are logged but dropped, so downstream sees only loaded ones.
        if (value is LateValue.Loaded<*>) {
            collector.emit(value)
        }
    }
}
