package com.dorritix.shared.data.link

import com.dorritix.coroutines.AppDispatchers
import com.dorritix.shared.domain.link.ARDeviceConnectionError
import com.dorritix.shared.utils.Resource
import com.norlenex.kable.StandInAdvertisement
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.flow.filterIsInstance
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.flow.last
import kotlinx.coroutines.runBlocking
import kotlinx.coroutines.withTimeout
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Test
import testing.standInGlasses

/**
 * C1: glasses that another phone uses refuse the repository's connection (the connect screen's
 * case is in GlassesViewModelsTest).
 */
class LinkRepositoryTest {
    private val dispatchers = AppDispatchers(main = Dispatchers.Default)

    @After fun clear() { StandInAdvertisement.inRange.value = emptyList() }

    @Test fun glassesThatAnotherPhoneUsesRefuseTheConnection() = runBlocking {
        val glasses = standInGlasses("Busy", canConnect = false)
        StandInAdvertisement.inRange.value = listOf(glasses)
        val repository = LinkRepositoryImpl(dispatchers)
        val found = withTimeout(10_000) {
            repository.search().filterIsInstance<Resource.Loading<Set<com.dorritix.shared.domain.model.DorriTixAdvertisement>>>()
                .first { it.partialData.isNotEmpty() }.partialData.single()
        }
        assertEquals(Resource.Error(ARDeviceConnectionError.AlreadyConnected), withTimeout(20_000) { repository.connect(found).last() })
        assertEquals(null, repository.link.value)
    }
}
