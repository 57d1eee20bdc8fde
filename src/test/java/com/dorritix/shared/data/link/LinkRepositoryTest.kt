package com.dorritix.shared.data.link

import com.dorritix.coroutines.AppDispatchers
import com.dorritix.shared.blebridge.link.data
import com.dorritix.shared.domain.link.ARDeviceConnectionError
import com.dorritix.shared.domain.model.WifiProtectionType
import com.dorritix.shared.utils.Resource
import com.norlenex.kable.StandInAdvertisement
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.flow.filterIsInstance
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.flow.last
import kotlinx.coroutines.flow.toList
import kotlinx.coroutines.runBlocking
import kotlinx.coroutines.withTimeout
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Test
import testing.standInGlasses

/**
 * C1: the repository finds glasses by their advertisement and connects: the glasses agree, their
 * Wi-Fi is known, and the link becomes the active one.
 */
class LinkRepositoryTest {
    private val dispatchers = AppDispatchers(main = Dispatchers.Default)

    @After fun clear() { StandInAdvertisement.inRange.value = emptyList() }

    @Test fun glassesFoundByScanConnectAndBecomeTheActiveLink() = runBlocking {
        val glasses = standInGlasses("Arc3 Demo")
        StandInAdvertisement.inRange.value = listOf(glasses)
        val repository = LinkRepositoryImpl(dispatchers)

        val found = withTimeout(10_000) {
            repository.search().filterIsInstance<Resource.Loading<Set<com.dorritix.shared.domain.model.DorriTixAdvertisement>>>()
                .first { it.partialData.isNotEmpty() }.partialData.single()
        }
        assertEquals("Arc3 Demo", found.name)
        assertEquals("AA:BB:CC:DD:EE:09", found.mac)

        val steps = withTimeout(20_000) { repository.connect(found).toList() }
        assertEquals(Resource.Success("Arc3 Demo"), steps.last())
        val link = repository.link.value!!
        assertEquals("office", link.wifi.value.data?.ssid)
        assertEquals(WifiProtectionType.WPA_PSK, link.wifi.value.data?.protectionType)
        // connecting again reuses the live link
        assertEquals(Resource.Success("Arc3 Demo"), withTimeout(5_000) { repository.connect(found).last() })
        repository.disconnect()
        assertEquals(null, repository.link.value)
    }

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
