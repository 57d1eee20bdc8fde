/*
 * Maps the screen-state flow to notification tuples; each collect wraps the caller in the tuple
 * collector, so every upstream state yields exactly one tuple.
 */
package com.dorritix.shared.viewmodel.overview

import com.dorritix.common.Tuple3
import com.dorritix.shared.blebridge.link.LateValue

import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.FlowCollector

class ObserveNotificationDisplayTupleFlow(
    private val upstream: Flow<WiFiScreenState>,
) : Flow<Tuple3<String?, LateValue<Boolean>?, Boolean>> {
    override suspend fun collect(collector: FlowCollector<Tuple3<String?, LateValue<Boolean>?, Boolean>>) {
        upstream.collect(ObserveNotificationDisplayTupleCollector(collector))
    }
}
