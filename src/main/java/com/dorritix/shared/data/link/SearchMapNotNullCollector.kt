/*
 * Turns each raw scanned advertisement into a DorriTixAdvertisement when it has service data under
 * one of the repository's known service UUIDs. The result is recorded in the repository's register
 * and passed downstream as a one-element set, while advertisements without such data are dropped
 * silently.
 */
@file:Suppress("INVISIBLE_MEMBER", "INVISIBLE_REFERENCE")

package com.dorritix.shared.data.link

import com.diamondedge.logging.KmLogging
import com.juul.kable.Advertisement
import com.dorritix.common.DeviceType
import com.dorritix.shared.blebridge.AdvertisementDataManager
import com.dorritix.shared.domain.model.DorriTixAdvertisement

import kotlin.Pair

import kotlinx.coroutines.flow.FlowCollector

class SearchMapNotNullCollector(
    private val collector: FlowCollector<Set<DorriTixAdvertisement>>,
    private val repository: LinkRepositoryImpl,
) :
    FlowCollector<Advertisement> {
    override suspend fun emit(value: Advertisement) {
        val advertisement = value
        val log = LinkRepositoryImpl.log
        if (KmLogging.isLoggingDebug) {
            log.debugApi(log.tagName, "Found new device ${advertisement.name}")
        }
        // The first known service UUID carrying service data decides the device type.
        var result: Pair<DeviceType, ByteArray>? = null
        // any stops at the first entry that returns true, so later map entries are never checked;
        // the lambda stores the match in result because any itself only yields a Boolean.
        repository.serviceUuidsToDeviceType.any { entry ->
            val serviceData = advertisement.serviceData(entry.key)?.let {
                entry.value to it
            }
            if (serviceData != null) {
                result = serviceData
                true
            } else {
                false
            }
        }

        // Returning here ends this emission with nothing registered or sent, and the upstream flow
        // moves on to its next advertisement.
        val (deviceType, serviceDataByte) = result
            ?: return

        val serviceData = AdvertisementDataManager.decode(serviceDataByte)
        if (KmLogging.isLoggingDebug) {
            log.debugApi(log.tagName, "Found new device ${advertisement.name} with service data $serviceData")
        }
        // The decoded service data fills both name and serviceData, so the advertisement's own
        // scanned name is used only in the log lines.
        val dorriTixAdvertisement = DorriTixAdvertisement(
            name = serviceData,
            serviceData = serviceData,
            advertisement = advertisement,
            deviceType = deviceType,
        )


        // Registering before emitting means a downstream SearchMapCollector reading the register
        // already finds this advertisement.
        repository.almerAdvertisementRegister.add(dorriTixAdvertisement)
        collector.emit(setOf(dorriTixAdvertisement))
    }
}
