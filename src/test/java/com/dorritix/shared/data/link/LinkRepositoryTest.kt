/*
 * Puts one set of glasses that refuse connections in range, starts the companion graph, and checks
 * that LinkRepositoryImpl reports AlreadyConnected and leaves no link. search emits
 * Resource.Loading values whose partialData grows as advertisements come in. The test takes the
 * first non-empty set and expects it to hold exactly one device.
 */
package com.dorritix.shared.data.link

import com.dorritix.shared.domain.link.ARDeviceConnectionError
import com.dorritix.shared.utils.Resource
import android.host.StandInAdvertisement
import kotlinx.coroutines.flow.filterIsInstance
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.flow.last
import kotlinx.coroutines.runBlocking
import kotlinx.coroutines.withTimeout
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config
import testing.standInGlasses
import testing.startCompanion
import testing.stopCompanion

/**
 * C1: glasses that another phone uses refuse the repository's connection (the connect screen's
 * case is in GlassesViewModelsTest).
 */
@RunWith(RobolectricTestRunner::class)
@Config(application = android.app.Application::class)
class LinkRepositoryTest {
    private val koin = startCompanion()

    @After fun clear() { StandInAdvertisement.inRange.value = emptyList(); stopCompanion() }

    @Test fun glassesThatAnotherPhoneUsesRefuseTheConnection() = runBlocking {
        val glasses = standInGlasses("Busy", canConnect = false)
        StandInAdvertisement.inRange.value = listOf(glasses)
        val repository = koin.get<LinkRepositoryImpl>()
        // The search gets 10 s to find the glasses and connect gets 20 s; last() waits until the
        // connect flow completes and takes its final value.
        val found = withTimeout(10_000) {
            repository.search().filterIsInstance<Resource.Loading<Set<com.dorritix.shared.domain.model.DorriTixAdvertisement>>>()
                .first { it.partialData.isNotEmpty() }.partialData.single()
        }
        assertEquals(Resource.Error(ARDeviceConnectionError.AlreadyConnected), withTimeout(20_000) { repository.connect(found).last() })
        // A refused connection must not leave a link behind.
        assertEquals(null, repository.link.value)
    }
}
