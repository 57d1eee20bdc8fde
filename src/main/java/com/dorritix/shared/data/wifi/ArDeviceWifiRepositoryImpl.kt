/*
 * Keeps a state flow of the AR device's connected Wi-Fi, fed by two coroutines that start at
 * construction on an IO scope. One follows the current link's Wi-Fi and writes the SSID, signal
 * and protection. The other combines the link's internet status with the SSID from that same flow,
 * debounces it and writes only the internet flag. Both write the same MutableStateFlow, and each
 * builds its new value by copying whatever the other last stored.
 */
package com.dorritix.shared.data.wifi

import com.diamondedge.logging.logging
import com.dorritix.coroutines.AppDispatchers
import com.dorritix.shared.blebridge.link.LateValue
import com.dorritix.shared.blebridge.link.data
import com.dorritix.shared.domain.link.LinkRepository
import com.dorritix.shared.domain.wifi.ArDeviceWifiRepository
import com.dorritix.shared.domain.wifi.model.ConnectedWifi
import kotlin.time.Duration.Companion.seconds
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch
import kotlinx.coroutines.flow.*

class ArDeviceWifiRepositoryImpl(
    private val repository: LinkRepository,
    dispatchers: AppDispatchers
) : ArDeviceWifiRepository {

    private val scope = CoroutineScope(dispatchers.IO)

    // Stays NotLoaded until the link reports Wi-Fi, while Loaded(null) means loaded with no usable
    // network.
    private val _connectedWifi = MutableStateFlow<LateValue<ConnectedWifi?>>(LateValue.NotLoaded)
    override val connectedWifi = _connectedWifi.asStateFlow()

    init {
        log.d { "Start observing AR Device's connected Wi-Fi in $this" }

        scope.launch {
            observeArcConnectedWifi()
        }
        scope.launch {
            observeInternetPerWifiSsid()
        }
    }

    private suspend fun observeArcConnectedWifi() {
        // A null link maps to NotLoaded, and flatMapLatest drops the old link's Wi-Fi flow
        // whenever the link changes.
        repository.link
            .flatMapLatest { it?.wifi ?: flowOf(LateValue.NotLoaded) }
            .distinctUntilChanged()
            .collectLatest { asyncWifi ->
                if (asyncWifi == LateValue.NotLoaded) {
                    // Resetting to NotLoaded discards any internet status already known.
                    _connectedWifi.value = LateValue.NotLoaded
                    return@collectLatest
                }
                val wifi = asyncWifi.data
                // A blank SSID counts as no network and falls through to Loaded(null).
                if (wifi != null && !wifi.ssid.isBlank()) {
                    val previousWifiValue = _connectedWifi.value.data
                    // Example: stored "Home" with internet Loaded(true), new "Home" with a weaker
                    // signal keeps Loaded(true) and only refreshes signal and protection.
                    if (previousWifiValue != null && wifi.ssid == previousWifiValue.ssid) {
                        // Same network: keep the internet status already known for it
                        _connectedWifi.value = LateValue.Loaded(
                            previousWifiValue.copy(
                                ssid = wifi.ssid,
                                signalStrength = wifi.signalStrength,
                                protectionType = wifi.protectionType
                            )
                        )
                    } else {
                        // A different SSID starts from the mapped value, so the status stored for
                        // the old network is not copied over.
                        _connectedWifi.value = LateValue.Loaded(wifi.toConnectedWifi())
                    }
                    log.d { "Updated connected WiFi to ${_connectedWifi.value.data?.ssid}" }
                    return@collectLatest
                }
                _connectedWifi.value = LateValue.Loaded(null)
            }
    }

    private suspend fun observeInternetPerWifiSsid() {
        // A null link gives an empty flow, so combine emits nothing until a link is present.
        repository.link.flatMapLatest { link ->
            combine(
                link?.internetConnection ?: emptyFlow(),
                connectedWifi.map { it.data?.ssid }.distinctUntilChanged()
            ) { internetConnection, ssid ->
                if (ssid.isNullOrBlank() == true) {
                    // Ignore when SSID is blank, which usually means the AR Device is disconnected
                    // from the network.
                    false
                } else {
                    internetConnection
                }
            }
        }.debounce { hasInternetConnection ->
            // An initial "no internet" status waits the longest, "internet" on a Wi-Fi with a
            // known status goes out at once, everything else gets the regular debounce.
            val currentWifiValue = _connectedWifi.value.data
            // True when there is no Wi-Fi yet or its internet status has never been written.
            val isInitialStatus = currentWifiValue == null
                    || currentWifiValue.hasInternetAsync == LateValue.NotLoaded
            // Example: a new Wi-Fi reporting false must stay false for 6 s before it is stored,
            // while true on a Wi-Fi with a known status is stored at once.
            if (!hasInternetConnection && isInitialStatus) {
                INITIAL_INTERNET_STATUS_TIMEOUT
            } else if (hasInternetConnection && !isInitialStatus) {
                // Emit "has internet" immediately as soon as it is detected
                0.seconds
            } else {
                // Covers true before any status and false after one, each held for 1 s.
                INTERNET_STATUS_DEBOUNCE
            }
        }.collectLatest { hasInternetConnection ->
            log.d {
                "Wi-Fi '${_connectedWifi.value.data?.ssid}' has internet connection: " +
                        "$hasInternetConnection"
            }
            // The current Wi-Fi is read at collect time, so if it became null meanwhile the status
            // is dropped.
            _connectedWifi.value.data?.let { currentWifi ->
                _connectedWifi.value = LateValue.Loaded(
                    currentWifi.copy(
                        hasInternetAsync = LateValue.Loaded(hasInternetConnection)
                    )
                )
            }
        }
    }

    companion object {

        private val log = logging()

        private val INITIAL_INTERNET_STATUS_TIMEOUT = 6.seconds
        private val INTERNET_STATUS_DEBOUNCE = 1.seconds
    }
}
