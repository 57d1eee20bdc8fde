/*
 * Packs each screen state into a tuple of the connected SSID, its late internet-availability value
 * and the extra-login flag; the first two are null when nothing is connected.
 */
package com.dorritix.shared.viewmodel.overview

import com.dorritix.common.Tuple3
import com.dorritix.shared.blebridge.link.LateValue

import kotlinx.coroutines.flow.FlowCollector

class ObserveNotificationDisplayTupleCollector(
    private val downstream: FlowCollector<Tuple3<String?, LateValue<Boolean>?, Boolean>>,
) : FlowCollector<WiFiScreenState> {
    override suspend fun emit(value: WiFiScreenState) {
        downstream.emit(
            Tuple3(
                value.connectedTo?.ssid,
                value.connectedTo?.hasInternetAsync,
                value.needsExtraLogin,
            ),
        )
    }
}
