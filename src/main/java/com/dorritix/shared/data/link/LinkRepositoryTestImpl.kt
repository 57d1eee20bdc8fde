/*
 * Simulates a device link repository for tests without real Bluetooth. search() publishes mock or
 * generated advertisements one at a time into _advertisers, and connect() accepts only an
 * advertisement already in that set, wrapping a FakeLink or FailLink in a CacheableLink. Connected
 * links live in a name-keyed map plus one active link, and disconnect, disconnectDevice,
 * setActiveLink and renameLink edit those two StateFlows. So search must run before connect can
 * succeed. alwaysFail makes every generated link a FailLink, and useDelay adds pauses that imitate
 * scanning and connection time.
 */
package com.dorritix.shared.data.link

import com.diamondedge.logging.KmLog
import com.diamondedge.logging.logging
import com.dorritix.common.DeviceType
import com.dorritix.coroutines.AppDispatchers
import com.dorritix.shared.blebridge.link.FailLink
import com.dorritix.shared.blebridge.link.FakeLink
import com.dorritix.shared.blebridge.link.Link
import com.dorritix.shared.domain.link.ARDeviceConnectionError
import com.dorritix.shared.domain.link.DeviceRename
import com.dorritix.shared.domain.link.LinkRepository
import com.dorritix.shared.domain.model.BluetoothDevice
import com.dorritix.shared.domain.model.DorriTixAdvertisement
import com.dorritix.shared.domain.model.SignalStrength
import com.dorritix.shared.domain.model.WiFi
import com.dorritix.shared.domain.model.WiFiWithPass
import com.dorritix.shared.domain.model.WifiProtectionType
import com.dorritix.shared.utils.Resource
import kotlin.random.Random
import kotlin.time.Duration.Companion.milliseconds
import kotlin.time.Duration.Companion.seconds
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.MutableSharedFlow
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asSharedFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.flow
import kotlinx.coroutines.flow.flowOn
import kotlinx.coroutines.flow.onCompletion
import kotlinx.coroutines.withContext
import org.koin.core.Koin
import org.koin.core.component.KoinComponent

// Fake link repository that serves mock advertisements and fake links for testing.
class LinkRepositoryTestImpl(
    private val mockAdvertisements: List<DorriTixAdvertisement>? = null,
    private val alwaysFail: Boolean = false,
    private val useDelay: Boolean = true,
    private val dispatchers: AppDispatchers,
) : LinkRepository, KoinComponent {
    /**
     * Advertisements from the latest search, which connect checks for membership; it stays empty
     * until search has emitted at least once.
     */
    private val _advertisers = MutableStateFlow<Set<DorriTixAdvertisement>>(setOf())
    private val _link: MutableStateFlow<CacheableLink?> = MutableStateFlow(null)
    override val link: StateFlow<CacheableLink?> = _link.asStateFlow()

    private val _links: MutableStateFlow<Map<String, CacheableLink>> = MutableStateFlow(emptyMap())
    override val links: StateFlow<Map<String, CacheableLink>> = _links.asStateFlow()

    /**
     * The extra buffer lets up to 8 renames be emitted without suspending while collectors lag.
     */
    private val _renames = MutableSharedFlow<DeviceRename>(extraBufferCapacity = 8)
    override val renames: Flow<DeviceRename> = _renames.asSharedFlow()

    @OptIn(ExperimentalStdlibApi::class)
    private fun generateFakeLink(name: String): Link {
        return if (alwaysFail) {
            FailLink(DeviceType.entries.random())
        } else {
            val wifiList = ArrayList<WiFiWithPass>()
            val btUnpaired = ArrayList<BluetoothDevice>()
            val btPaired = ArrayList<BluetoothDevice>()

            // The fixed seed 42 gives the same count, between 0 and 19, on every call; at 0 the
            // loop is skipped and all three lists stay empty.
            val maxWifi = Random(42).nextInt(20)
            if (maxWifi > 0) {
                for (i in 1..maxWifi) {
                    // Protection cycles on i % 4, e.g. i=1 NONE, i=2 WEP, i=3 WPA_EAP, i=4
                    // WPA_PSK, while even i are WEAK and odd i EXCELLENT.
                    WiFi(
                        ssid = "Test $i",
                        strength = if (i % 2 == 0) SignalStrength.WEAK
                        else SignalStrength.EXCELLENT,
                        protectionType = when (i % 4) {
                            0 -> WifiProtectionType.WPA_PSK
                            1 -> WifiProtectionType.NONE
                            2 -> WifiProtectionType.WEP
                            else -> WifiProtectionType.WPA_EAP
                        },
                    ).apply {
                        // The password is the loop index as text, so "Test 3" gets "3".
                        wifiList.add(WiFiWithPass(this, "$i"))
                    }

                    // Even indices go to the scanned, unpaired list and odd ones to the paired
                    // list, e.g. "BT 2" unpaired and "BT 3" paired.
                    if (i % 2 == 0) {
                        btUnpaired.add(BluetoothDevice("BT $i", false, "ADDR $i"))
                    } else {
                        btPaired.add(BluetoothDevice("BT $i", true, "ADDR $i"))
                    }
                }
            }

            log.d { "Set link" }
            return FakeLink(
                wifis = wifiList,
                pairedDevices = btPaired,
                currentlyScannedDevices = btUnpaired,
                initialName = name,
                dispatchers = dispatchers,
                deviceType = DeviceType.entries.random(),
            )
        }
    }

    private fun selectDevice(advertisement: DorriTixAdvertisement) {
        log.d { "SelectDevice: ${advertisement.name}" }
        val link = CacheableLink(generateFakeLink(advertisement.name), dispatchers)
        // Keyed by advertisement name, so connecting the same name again replaces the earlier
        // entry without disconnecting it.
        this._links.value = _links.value + (advertisement.name to link)
        // The newest connection always becomes the active link.
        this._link.value = link
        log.d { "Set link $link" }
    }

    override fun connect(
        advertisement: DorriTixAdvertisement,
    ): Flow<Resource<String, ARDeviceConnectionError>> {
        return flow {
            emit(Resource.Loading(""))
            log.d { "Repository Connect" }

            if (useDelay) delay(1.seconds)
            // Membership uses the advertisement's equality, so one not emitted by a prior search
            // yields BTError.
            if (_advertisers.value.contains(advertisement)) {
                selectDevice(advertisement)
                emit(Resource.Success(advertisement.name))
            } else {
                emit(Resource.Error(ARDeviceConnectionError.BTError))
            }
        }.flowOn(dispatchers.IO)
    }

    override suspend fun disconnect() {
        withContext(dispatchers.IO) {
            // With no active link there is nothing to disconnect and both flows stay unchanged.
            val active = _link.value ?: return@withContext
            // The name is read first so the entry under the link's current name can be removed
            // after disconnecting.
            val name = active.name.value
            active.disconnect()
            _links.value = _links.value - name
            _link.value = null
        }
    }

    override fun setActiveLink(deviceName: String?) {
        // A null or unknown name leaves the active link as it was.
        val target = _links.value[deviceName] ?: return
        _link.value = target
    }

    override suspend fun disconnectDevice(deviceName: String) {
        withContext(dispatchers.IO) {
            val target = _links.value[deviceName] ?: return@withContext
            target.disconnect()
            _links.value = _links.value - deviceName
            // Identity check: the active link is cleared only when it is this exact object.
            if (_link.value === target) {
                _link.value = null
            }
        }
    }

    override fun renameLink(oldName: String, newName: String) {
        val link = _links.value[oldName] ?: return
        // The same link object moves to the new key; an existing entry under newName is
        // overwritten.
        _links.value = (_links.value - oldName) + (newName to link)
    }

    override fun search(): Flow<Resource<Set<DorriTixAdvertisement>, ARDeviceConnectionError>> {
        return flow<Resource<Set<DorriTixAdvertisement>, ARDeviceConnectionError>> {
            emit(Resource.Loading(setOf()))
            log.d { "Searching..." }
            // Accumulates found advertisements, and the getAll snapshot is published after each
            // add so collectors see the set grow.
            val ads = AlmerAdvertisementRegister()

            log.i { "Start Scanning" }
            // Explicit mock advertisements win; otherwise 20 are generated.
            val foundAds = mockAdvertisements ?: generateAlmerAdvertisements(20).toSet()
            for (advertisement in foundAds) {
                ads.add(advertisement)
                val state = ads.getAll()
                _advertisers.value = state
                emit(Resource.Loading(state))

                if (useDelay) delay(100.milliseconds)
            }
        }.onCompletion {
            // After the loop, a final Success carries the last published set; with an empty
            // advertisement list that is whatever a previous search left behind.
            emit(Resource.Success(_advertisers.value))
        }
    }

    companion object {
        /**
         * One logger shared by all instances.
         */
        private val log: KmLog = logging()
    }
}
