package com.dorritix.shared.data.link

import com.dorritix.shared.domain.model.DorriTixAdvertisement

import io.github.reactivecircus.cache4k.Cache

import kotlin.time.Duration.Companion.seconds

import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock

internal class AlmerAdvertisementRegister {

    /**
     * The devices will be scanned by their service data (which is their identifier) however, a new entry
     * should be replacing existing entries, if a device with the same mac is already registered.
     */
    private val cache = Cache.Builder<String, DorriTixAdvertisement>()
        .expireAfterWrite(8.seconds)
        .build()

    /**
     * Holding the lock makes the scan, invalidate and put in add one step relative to readers.
     */
    private val mutex = Mutex()

    suspend fun add(advertisement: DorriTixAdvertisement) = mutex.withLock {
        val mac = advertisement.mac
        // An advertisement under a different service data but the same mac is treated as stale, so
        // each mac keeps at most one key; re-adding the same key is left to put, which overwrites
        // it.
        val outdatedEntries = cache.asMap().entries
            .filter { entry -> (entry.key as String) != advertisement.serviceData && entry.value.mac == mac }

        outdatedEntries.forEach { cache.invalidate(it.key as String) }

        cache.put(
            key = advertisement.serviceData,
            value = advertisement,
        )
    }


    suspend fun get(serviceData: String) = mutex.withLock { cache.get(serviceData) }

    suspend fun getAll() = mutex.withLock {
        // Reading each key through get skips entries that expired after asMap was taken, so only
        // live advertisements end up in the set.
        cache.asMap().keys.mapNotNull { cache.get(it as String) }.toSet()
    }
}
