/*
 * CacheableLink forwards every Link call to the wrapped link and keeps the latest results in state
 * flows, run on its own IO scope. After a successful select or forget, it reloads the
 * paired-device list. At construction it starts an endless loop that adds Bluetooth scan results
 * into availableDevices. refreshAvailableDevices clears that set and holds a Scanning state for 15
 * seconds. WiFi refresh and device-info fetch each skip when one is already running, and dispose
 * cancels the scope that all this work runs on.
 */
@file:Suppress("INVISIBLE_MEMBER", "INVISIBLE_REFERENCE")

package com.dorritix.shared.data.link

import com.dorritix.shared.domain.model.errors.onSuccess

import com.diamondedge.logging.KmLogging
import com.diamondedge.logging.logging
import com.dorritix.coroutines.AppDispatchers
import com.dorritix.shared.blebridge.link.LateValue
import com.dorritix.shared.blebridge.link.Link
import com.dorritix.shared.blebridge.link.data
import com.dorritix.shared.domain.model.BluetoothDevice
import com.dorritix.shared.domain.model.DeviceInfo
import com.dorritix.shared.domain.model.ScanState
import com.dorritix.shared.domain.model.WiFi
import com.dorritix.shared.domain.model.errors.Either
import com.dorritix.shared.domain.model.errors.GattWriteError
import kotlin.time.Duration.Companion.milliseconds
import kotlin.time.Duration.Companion.seconds
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.cancel
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import kotlinx.coroutines.Job
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.onStart
import kotlinx.coroutines.flow.update

/**
 * Cacheable wrapper around [Link].
 * This class is responsible for caching the data provided by the Link abstraction to ensure
 * reload is not needed every time.
 */
class CacheableLink(
    private val link: Link,
    dispatchers: AppDispatchers,
) : Link by link {
    /**
     * Owns every coroutine this class launches, including the endless collector started in init;
     * dispose cancels it.
     */
    private val scope: CoroutineScope = CoroutineScope(dispatchers.IO)
    
    private val _wifiList = MutableStateFlow<List<WiFi>>(emptyList())
    val wifiList : StateFlow<List<WiFi>> = _wifiList.asStateFlow()

    private val _wifiScanState = MutableStateFlow<ScanState>(ScanState.Idle)
    val wifiScanState: StateFlow<ScanState> = _wifiScanState.asStateFlow()

    /**
     * Becomes Loaded only on a successful fetch, so after a failure it stays NotLoaded and
     * fetchArDeviceInfo may try again.
     */
    private val _deviceInfo = MutableStateFlow<LateValue<DeviceInfo?>>(LateValue.NotLoaded)
    val deviceInfo : StateFlow<LateValue<DeviceInfo?>> = _deviceInfo.asStateFlow()

    /**
     * Null means no successful load yet, which differs from an empty list.
     */
    private val _pairedDevicesList = MutableStateFlow<List<BluetoothDevice>?>(null)
    val pairedDevicesList: StateFlow<List<BluetoothDevice>?> = _pairedDevicesList.asStateFlow()

    /**
     * Null until the first device is collected or refreshAvailableDevices sets an empty set.
     */
    private val _availableDevices = MutableStateFlow<Set<BluetoothDevice>?>(null)
    val availableDevices: StateFlow<Set<BluetoothDevice>?> = _availableDevices.asStateFlow()

    private val _availableDevicesScanState = MutableStateFlow<ScanState>(ScanState.Idle)
    val availableDevicesScanState: StateFlow<ScanState> = _availableDevicesScanState.asStateFlow()

    /**
     * Lets fetchArDeviceInfo skip a new fetch while the previous one is still active.
     */
    private var fetchDeviceInfoJob : Job? = null

    /**
     * Only success replaces the cache; on failure the earlier list stays.
     */
    suspend fun refreshPairedDeviceList() = link.pairedDevices().onSuccess { list ->
        _pairedDevicesList.update {
            return@update list
        }
    }

    /**
     * The reload runs only after a successful write, so the cached list follows the new pairing
     * state.
     */
    override suspend fun selectBluetooth(address: String): Either<GattWriteError.Headset, Unit> = link.selectBluetooth(address)
        .onSuccess { refreshPairedDeviceList() }

    override suspend fun forgetBluetooth(address: String): Either<GattWriteError.Headset, Unit> = link.forgetBluetooth(address)
        .onSuccess { refreshPairedDeviceList() }

    /**
     * Must stay below the state flow fields, since cacheFlow reads scope and _availableDevices,
     * which initialize in declaration order.
     */
    init{
        /**
         * Create the available devices flow collector
         */
        cacheFlow(flowGenerator = { getGoodBTScan() }, _availableDevices)
    }

    /**
     * Retries the bluetooth scan every 500 ms until the link returns a flow.
     */
    private suspend fun getGoodBTScan(): Flow<BluetoothDevice> {
        // getOrNull turns a failed scan request into null, which triggers the retry below.
        val flow = link.scanBluetooth().getOrNull()

        if (flow != null)
            return flow

        delay(500.milliseconds)
        // Retries by recursion, so the call returns only once a flow is obtained and keeps
        // suspending while failures continue.
        return getGoodBTScan()
    }

    suspend fun refreshWifiList() {
        // The work runs in the class scope and join makes the caller wait for it to finish.
        scope.launch {
            // Only allow one wifi-scan at a time. This is enforced via wifiScanState.
            if (wifiScanState.value !is ScanState.Idle) return@launch
            if (KmLogging.isLoggingDebug) log.debugApi(log.tagName, "Started scanning for WiFis..")
            _wifiScanState.update { ScanState.Scanning }

            link.listWiFi().onSuccess { fetchedWiFiList ->
                _wifiList.update { fetchedWiFiList }
                if (KmLogging.isLoggingDebug) log.debugApi(log.tagName, "Available WiFi list: $fetchedWiFiList")
            }.onFailure { e ->
                _wifiList.update { listOf() }
                if (KmLogging.isLoggingError) log.errorApi(log.tagName, "Failed to refresh WiFi list $e", null)
            }

            // Reached after success or failure, so a later refresh is not blocked by a stuck
            // Scanning state.
            _wifiScanState.update { ScanState.Idle }
        }.join()
    }

    /**
     * Cancels this [CacheableLink]'s [scope], interrupting any in-progress operations.
     */
    fun dispose() {
        if (KmLogging.isLoggingDebug) log.debugApi(log.tagName, "CacheableLink.dispose() — cancelling scope")

        scope.cancel()
    }

    fun fetchArDeviceInfo() {
        if(fetchDeviceInfoJob?.isActive == true) {
            if (KmLogging.isLoggingDebug) log.debugApi(log.tagName, "Already fetching AR Device info")
            return
        }

        // Skips once non-null data is cached, so a successful result is not fetched again.
        if(deviceInfo.value.data != null){
            if (KmLogging.isLoggingDebug) log.debugApi(log.tagName, "Already fetched AR Device info successfully")
            return
        }

        fetchDeviceInfoJob = scope.launch {
            // Resets to NotLoaded before fetching so observers see loading state during a retry.
            _deviceInfo.update { LateValue.NotLoaded }

            if (KmLogging.isLoggingDebug) log.debugApi(log.tagName, "Fetching AR Device info..")
            link.getDeviceInfo()
                .onSuccess { deviceInfo ->
                    if (KmLogging.isLoggingDebug) log.debugApi(log.tagName, "Fetched AR Device info successfully: $deviceInfo")
                    _deviceInfo.update { LateValue.Loaded(deviceInfo) }
                }.onFailure { error ->
                    if (KmLogging.isLoggingError) log.errorApi(log.tagName, "Failed to load device info", error)
                }
        }
    }

    /**
     * The outer loop requests a fresh flow each time the previous one completes, adding each value
     * to the shared set without ever clearing it. Clearing is left to refreshAvailableDevices.
     */
    private fun <T> cacheFlow(
        flowGenerator: suspend () -> Flow<T>,
        collectionState: MutableStateFlow<Set<T>?>,
    ) {
        scope.launch {
            while (true) {
                if (KmLogging.isLoggingDebug) log.debugApi(log.tagName, "Starting new available devices scan...")

                // Perform actual scan
                flowGenerator()
                    .onStart { if (KmLogging.isLoggingDebug) log.debugApi(log.tagName, "New entry received") }
                    .collect { collectedValue ->
                        if (KmLogging.isLoggingDebug) log.debugApi(log.tagName, "Collected new element $collectedValue")
                        if (collectedValue != null) {
                            collectionState.update {
                                // A null state, meaning nothing collected yet, becomes a
                                // one-element set.
                                if (it == null) {
                                    return@update setOf(collectedValue)
                                }
                                // Set union drops duplicates: with {A}, collecting B gives {A, B},
                                // and collecting A again leaves it unchanged.
                                return@update it + collectedValue
                            }
                        }
                        if (KmLogging.isLoggingDebug) log.debugApi(log.tagName, collectionState.value.toString())
                    }

            }
        }
    }

    /**
     * Only starts a scan and times the window; discovered devices reach the set through the
     * collector started in init.
     */
    suspend fun refreshAvailableDevices() {
        scope.launch {
            // Only allow one scan at a time
            if (availableDevicesScanState.value !is ScanState.Idle) return@launch
            if (KmLogging.isLoggingDebug) log.debugApi(log.tagName, "Started scanning for available headphones...")
            _availableDevicesScanState.update { ScanState.Scanning }
            // Clearing here drops devices from earlier scans before new results come in.
            _availableDevices.update { setOf() }

            link.startScanBluetooth()

            // Keep the scanning state for a fixed 15 seconds
            delay(15.seconds)
            // Returns to Idle after the fixed delay whether or not devices are still arriving.
            _availableDevicesScanState.update{ ScanState.Idle }
            if (KmLogging.isLoggingDebug) log.debugApi(log.tagName, "Finished scanning for available headphones")
        }.join()
    }

    companion object {
        /**
         * One logger shared by all instances.
         */
        private val log = logging()
    }
}
