/*
 * Wraps the wifi value flow so each upstream value goes through LateValueLoadedCollector before
 * reaching the caller's collector, which decides what is passed on.
 */
package com.dorritix.shared.data.link

import com.dorritix.shared.blebridge.link.LateValue
import com.dorritix.shared.blebridge.link.wifi.LinkSelectedWifi

import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.FlowCollector

class WifiFilteredFlow(
    private val delegate: Flow<LateValue<LinkSelectedWifi?>>
) : Flow<LateValue<LinkSelectedWifi?>> {
    override suspend fun collect(
        collector: FlowCollector<LateValue<LinkSelectedWifi?>>
    ) = delegate.collect(LateValueLoadedCollector(collector))
}
