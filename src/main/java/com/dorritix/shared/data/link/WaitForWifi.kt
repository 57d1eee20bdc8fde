/*
 * Suspends until the link's wifi flow, filtered through WifiFilteredFlow, produces a value, and
 * returns that value.
 */
@file:Suppress("INVISIBLE_MEMBER", "INVISIBLE_REFERENCE")

package com.dorritix.shared.data.link

import com.diamondedge.logging.KmLogging
import com.dorritix.shared.blebridge.link.LateValue
import com.dorritix.shared.blebridge.link.wifi.LinkSelectedWifi

import kotlinx.coroutines.flow.first

internal class WaitForWifi(private val link: CacheableLink) {

    suspend operator fun invoke(

    ): LateValue<LinkSelectedWifi?> {
        val log = LinkRepositoryImpl.log
        if (KmLogging.isLoggingDebug) {
            log.debugApi(log.tagName, "Started waiting wifi")
        }

        val filteredFlow = WifiFilteredFlow(link.wifi)
        // first stops collecting after one value and throws NoSuchElementException if the flow
        // completes empty.
        return filteredFlow.first()
    }
}
