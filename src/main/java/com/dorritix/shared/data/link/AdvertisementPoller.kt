package com.dorritix.shared.data.link

import kotlin.time.Duration.Companion.milliseconds
import kotlinx.coroutines.delay

/**
 * Refreshes the advertisement flow by snapshotting the [AlmerAdvertisementRegister] every 100 ms
 * while [poll] is called with `active` set.
 */
internal class AdvertisementPoller(private val repository: LinkRepositoryImpl) {

    suspend fun poll(active: Boolean) {
        if (!active) return
        do {
            // This replaces the whole advertisement snapshot on every pass rather than merging it.
            repository._advertisements.value = repository.almerAdvertisementRegister.getAll()
            // delay is where cancelling the polling coroutine takes effect.
            delay(100.milliseconds)
        } while (active)
    }
}
