package com.dorritix.shared.data.link

import kotlinx.coroutines.flow.FlowCollector

/** Collector that discards emitted names equal to [initialName] and forwards all others. */
class NameFilterCollector<T>(
    private val collector: FlowCollector<T>,
    private val initialName: String
) : FlowCollector<T> {

    override suspend fun emit(value: T) {
        // The cast requires every value to be a String at runtime, or it throws
        // ClassCastException.
        if (((value as String) != initialName)) collector.emit(value)
    }
}
