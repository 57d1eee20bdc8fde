package com.dorritix.shared.data.link

import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.FlowCollector

/** Flow that suppresses emissions equal to [initialName] from [source] and passes through all others. */
class NameFilterFlow(private val source: Flow<String>, private val initialName: String) : Flow<String> {

    override suspend fun collect(collector: FlowCollector<String>) {
        // Each collect wraps the caller's collector anew, so no filter state carries across
        // collections.
        source.collect(NameFilterCollector(collector, initialName))
    }
}
