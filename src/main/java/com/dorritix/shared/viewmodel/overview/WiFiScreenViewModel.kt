/*
 * Drives a Wi-Fi picker screen for a linked device by holding WiFiScreenState, feeding it from the
 * repository's link flow and turning user actions into link calls. A connection attempt passes
 * through wifiConnectionGuard, which resets every listed network, marks the chosen one Connecting
 * and launches the call. handleWifiConnectionResult then sets that entry to Normal, WrongPassword
 * or UnableToConnect and stores secrets only on success. The notification flag is derived from the
 * state itself. Periodic scanning and auto-navigation each run as one tracked Job that the screen
 * starts and stops.
 */
package com.dorritix.shared.viewmodel.overview

import com.dorritix.shared.domain.model.errors.onFailure
import com.dorritix.shared.domain.model.errors.onSuccess
import com.diamondedge.logging.logging
import com.dorritix.common.Tuple3
import com.dorritix.shared.blebridge.link.LateValue
import com.dorritix.shared.blebridge.link.data
import com.dorritix.shared.data.link.CacheableLink
import com.dorritix.shared.domain.link.DisconnectCurrentArcUseCase
import com.dorritix.shared.domain.link.LinkRepository
import com.dorritix.shared.domain.link.ObserveNoEncryptionWarningUseCase
import com.dorritix.shared.domain.model.ScanState
import com.dorritix.shared.domain.model.WiFi
import com.dorritix.shared.domain.model.WifiConnectionInfo
import com.dorritix.shared.domain.model.WifiConnectionInfo.WifiEAPConnectionInfo
import com.dorritix.shared.domain.model.WifiConnectionInfo.WifiSimpleConnectionInfo.WifiOpenConnectionInfo
import com.dorritix.shared.domain.model.WifiConnectionInfo.WifiSimpleConnectionInfo.WifiWEPConnectionInfo
import com.dorritix.shared.domain.model.WifiConnectionInfo.WifiSimpleConnectionInfo.WifiWpaPskConnectionInfo
import com.dorritix.shared.domain.model.errors.Either
import com.dorritix.shared.domain.model.errors.GattWriteError
import com.dorritix.shared.domain.wifi.ArDeviceWifiRepository
import com.dorritix.shared.domain.wifi.model.ConnectedWifi
import com.dorritix.shared.utils.ConnectionsSettings
import com.dorritix.shared.viewmodel.KmpViewModel
import kotlin.time.Duration.Companion.seconds
import kotlinx.coroutines.Job
import kotlinx.coroutines.delay
import kotlinx.coroutines.isActive
import kotlinx.coroutines.coroutineScope
import kotlinx.coroutines.launch
import kotlinx.coroutines.flow.collectLatest
import kotlinx.coroutines.flow.distinctUntilChanged
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.flow.launchIn
import kotlinx.coroutines.flow.map
import kotlinx.coroutines.flow.onEach

class WiFiScreenViewModel(
    private val repository: LinkRepository,
    private val connectionsSettings: ConnectionsSettings,
    internal val arDeviceWifiRepository: ArDeviceWifiRepository,
    private val disconnectCurrentArcUseCase: DisconnectCurrentArcUseCase,
    observeNoEncryptionWarningUseCase: ObserveNoEncryptionWarningUseCase,
) : KmpViewModel<WiFiScreenState>(WiFiScreenState()) {
    /**
     * Holds the periodic refresh loop from startScanning so stopScanning can cancel it.
     */
    private var scanningJob: Job? = null
    /**
     * Checked by startObservingAutoNavigation so that only one watcher collects state while it is
     * active.
     */
    private var observeAutoNavigationJob: Job? = null

    /**
     * Target of every connect, select and forget call below.
     */
    internal lateinit var link: CacheableLink

    // Initial State
    internal var initialConnectedSSID: String? = null

    init {
        viewModelScope.launch {
            repository.link.collectLatest { newLink ->
                // Each link feeds the screen until the next one arrives. A null link stops scanning
                // and the last known link stays in use; methods reading link before the first
                // non-null emission throw because it is lateinit.
                coroutineScope { onLinkChanged(newLink, this) }
            }
        }

        // Runs after the link collector is launched and watches this view model's own state.
        observeNotificationDisplay()

        // The use case is invoked once, and each emitted boolean is copied into
        // warnAboutNoEncryption.
        observeNoEncryptionWarningUseCase()
            .onEach { warn -> updateState { copy(warnAboutNoEncryption = warn) } }
            .launchIn(viewModelScope)
    }

    private fun observeNotificationDisplay() {
        state
            .map {
                // Only these three inputs are compared, so distinctUntilChanged drops every other
                // state change. That includes the displayNotification update made just below,
                // which keeps the collector from feeding itself.
                Tuple3(
                    it.connectedTo?.ssid,
                    it.connectedTo?.hasInternetAsync,
                    it.needsExtraLogin
                )
            }
            .distinctUntilChanged()
            .onEach { (ssid, hasInternet, needsLogin) ->
                updateState {
                    // Example: ssid "Home" whose hasInternetAsync data is false shows the notice;
                    // with data true and needsLogin false it hides. A null hasInternetAsync never
                    // counts as false, so then only needsLogin decides.
                    copy(
                        displayNotification = ssid != null &&
                            (hasInternet?.data == false || needsLogin)
                    )
                }
            }
            .launchIn(viewModelScope)
    }

    /**
     * Returns the previously connected network's list entry to Normal before storing the new
     * value, which may be null.
     */
    internal fun setConnectedTo(connectedWifi: LateValue<ConnectedWifi?>) {
        currentState.connectedTo?.let { wifi ->
            updateNetworkState(wifi.ssid) {
                SelectableWifi(it, state = WifiState.Normal)
            }
        }

        updateState { copy(connectedTo = connectedWifi.data) }
    }

    fun startObservingAutoNavigation() {
        // Returning early keeps initialConnectedSSID from being re-captured while a watcher is
        // still running.
        if (observeAutoNavigationJob != null && observeAutoNavigationJob!!.isActive) {
            return
        }
        // Baseline for the watcher. Example: baseline "A", then connectedTo becomes "B" and
        // finishSetup is set. If it becomes null or stays "A", nothing happens.
        initialConnectedSSID = currentState.connectedTo?.ssid
        observeAutoNavigationJob = viewModelScope.launch {
            state
                .map { it.connectedTo }
                .collect { connectedWifi ->
                    if (connectedWifi != null && connectedWifi.ssid != initialConnectedSSID) {
                        updateState { copy(finishSetup = true) }
                    }
                }
        }
    }

    fun stopObservingAutoNavigation() {
        observeAutoNavigationJob?.cancel()
        // Re-baselines and clears finishSetup so a later start does not act on a stale true.
        initialConnectedSSID = currentState.connectedTo?.ssid
        updateState { copy(finishSetup = false) }
    }

    suspend fun refreshWifi() {
        when (state.value.scanState) {
            ScanState.Scanning -> {
                log.debug { "Already scanning for Wi-Fi" }
                // Suspends until the running scan returns to Idle instead of starting another. No
                // new refresh is issued afterwards.
                state.first { it.scanState == ScanState.Idle }
            }

            // Reads the flow's current value rather than the lateinit link, so with no device it
            // logs instead of throwing.
            ScanState.Idle -> repository.link.value?.refreshWifiList() ?: run {
                log.error { "Attempting to refresh WiFis without a connected AR Device" }
            }
        }
    }

    fun startScanning() {
        // Refreshes at once and then every 12 seconds. Because refreshWifi can wait for a scan in
        // progress, gaps may be longer than that, and the isActive checks end the loop after
        // cancel.
        scanningJob = viewModelScope.launch {
            if (isActive) {
                refreshWifi() // Initial refresh
            }

            while (isActive) {
                delay(12.seconds)

                if (isActive) {
                    refreshWifi()
                }
            }
        }
    }

    fun stopScanning() {
        scanningJob?.cancel()
    }

    /**
     * Replaces every entry whose SSID matches, so duplicates all change. With no match the list
     * stays as it was.
     */
    private fun updateNetworkState(ssid: String, stateProvider: (WiFi) -> SelectableWifi) {
        updateState {
            copy(
                results = results.map { selectableWifi ->
                    if (selectableWifi.wifi.ssid == ssid) {
                        log.debug { "Updating network state for $ssid" }
                        stateProvider(selectableWifi.wifi)
                    } else {
                        selectableWifi
                    }
                }
            )
        }
    }

    private fun wifiConnectionGuard(ssid: String, connectToNetwork: suspend () -> Unit) {
        log.debug { "Passing connection guard for $ssid" }

        // While the state reports isConnecting, the request is dropped with no change to the list.
        if (currentState.isConnecting) return

        // reset other networks
        updateState {
            copy(
                results = results.map { it.copy(state = WifiState.Normal) }
            )
        }

        log.debug { "Setting $ssid network to Connecting" }
        updateNetworkState(ssid) { SelectableWifi(it, state = WifiState.Connecting) }

        // Launched so the guard returns before the connection attempt finishes.
        viewModelScope.launch {
            connectToNetwork()
        }
    }

    fun selectWifi(ssid: String) {
        wifiConnectionGuard(ssid) {
            // Selecting by SSID stores no secret on success.
            val result = link.selectWiFi(ssid)
            handleWifiConnectionResult(result, ssid) {
                // nothing to do
            }
        }
    }

    private fun handleWifiConnectionResult(
        wifiConnectionResult: Either<GattWriteError.Wifi, Unit>,
        ssid: String,
        saveWifiPassword: () -> Unit
    ) {
        log.debug { "Connecting to wifi $ssid resulted in $wifiConnectionResult" }
        // On success the secret is saved before the entry goes back to Normal.
        wifiConnectionResult.onSuccess {
            saveWifiPassword()
            updateNetworkState(ssid) {
                SelectableWifi(it, state = WifiState.Normal)
            }
        }
        wifiConnectionResult.onFailure {
            when (it) {
                // The stored entry for this SSID is removed so its rejected secret is not offered
                // again.
                GattWriteError.WrongPassword -> {
                    connectionsSettings.removeNetworkEntry(ssid)
                    updateNetworkState(ssid) {
                        SelectableWifi(it, state = WifiState.WrongPassword)
                    }
                }

                // Timeout and Unknown keep any saved secret and only mark the entry
                // UnableToConnect.
                GattWriteError.Timeout,
                GattWriteError.Unknown -> {
                    updateNetworkState(ssid) {
                        SelectableWifi(it, state = WifiState.UnableToConnect)
                    }
                }
            }
        }
    }

    /**
     * Open networks have nothing to save, so the success action is empty.
     */
    internal suspend fun connectToWiFiOpen(connectionInfo: WifiOpenConnectionInfo) {
        val wifiConnectionResult = link.connectToWifiOpen(connectionInfo)
        handleWifiConnectionResult(wifiConnectionResult, connectionInfo.ssid) {}
    }

    internal suspend fun connectToWiFiWpaEap(connectionInfo: WifiEAPConnectionInfo) {
        val wifiConnectionResult = link.connectToWifiWpaEap(connectionInfo)
        // EAP stores the whole connection info rather than a single password.
        handleWifiConnectionResult(wifiConnectionResult, connectionInfo.ssid) {
            connectionsSettings.saveEAPNetworkSecret(connectionInfo)
        }
    }

    internal suspend fun connectToWiFiWpaPsk(connectionInfo: WifiWpaPskConnectionInfo) {
        val wifiConnectionResult = link.connectToWifiWpaPsk(connectionInfo)
        handleWifiConnectionResult(wifiConnectionResult, connectionInfo.ssid) {
            // PSK and WEP both store the password under the SSID through saveWifiPassword.
            saveWifiPassword(connectionInfo.ssid, connectionInfo.password)
        }
    }

    internal suspend fun connectToWiFiWEP(connectionInfo: WifiWEPConnectionInfo) {
        val wifiConnectionResult = link.connectToWifiWEP(connectionInfo)
        handleWifiConnectionResult(wifiConnectionResult, connectionInfo.ssid) {
            saveWifiPassword(connectionInfo.ssid, connectionInfo.password)
        }
    }

    /**
     * Dispatches on the sealed subtype inside the guard, so all four variants share the Connecting
     * handling.
     */
    fun connectToWifiGeneric(connectionInfo: WifiConnectionInfo) {
        wifiConnectionGuard(connectionInfo.ssid) {
            when (connectionInfo) {
                is WifiOpenConnectionInfo -> connectToWiFiOpen(connectionInfo)
                is WifiEAPConnectionInfo -> connectToWiFiWpaEap(connectionInfo)
                is WifiWpaPskConnectionInfo -> connectToWiFiWpaPsk(connectionInfo)
                is WifiWEPConnectionInfo -> connectToWiFiWEP(connectionInfo)
            }
        }
    }

    private fun saveWifiPassword(ssid: String, password: String) {
        connectionsSettings.saveNetworkSecret(ssid, password)
    }

    fun getWifiPassword(ssid: String): String? {
        return connectionsSettings.getNetworkSecret(ssid)
    }

    fun getWifiEAPSecrets(ssid: String): WifiEAPConnectionInfo? {
        // Any retrieval failure is logged and turned into null.
        return connectionsSettings
            .getEAPNetworkSecret(ssid)
            .onFailure { error ->
                log.warn(error) { "Failed to retrieve secrets" }
            }.getOrNull()
    }

    fun forgetWifi(ssid: String) {
        // The saved entry is removed before the device is asked to forget, whatever the forget
        // result turns out to be.
        connectionsSettings.removeNetworkEntry(ssid)
        disconnectWifi(ssid)
    }

    fun disconnectWifi(ssid: String) {
        viewModelScope.launch {
            // Runs in viewModelScope, so callers get no result. A failure is only logged.
            val result = link.forgetWiFi(ssid)
            log.debug { "WiFi forget $ssid resulted in $result" }
            result.onSuccess {
                // Clearing the network id marks the network as no longer configured; connection state is
                // cleared only when the device confirms the forget.
                updateNetworkState(ssid) { SelectableWifi(it.copy(networkId = null)) }
                updateState { copy(connectedTo = null) }
                // With the baseline cleared, an active auto-navigation watcher sets finishSetup on
                // the next connection, even one to the same SSID.
                initialConnectedSSID = null
            }
        }
    }

    fun unpairGlasses() {
        viewModelScope.launch {
            // Launched because the use case suspends. This view model does not change its own
            // state here.
            disconnectCurrentArcUseCase()
        }
    }

    /**
     * Only clears the flag; observeNotificationDisplay sets it again once one of its three inputs
     * changes.
     */
    fun onNotificationClosed() = updateState { copy(displayNotification = false) }

    companion object {
        /**
         * One logger shared by every instance.
         */
        private val log = logging()
    }
}
