/*
 * Turns the current link from the repository into the headphones screen state: for each non-null
 * link it collects available devices, the paired list, the connected device and the scan state,
 * and merges the device flows through settleState. settleState removes the connected device from
 * the paired list, and removes both the connected and the paired devices from the available list,
 * while keeping each device's per-address UI state. startScanning runs a refresh loop every 20
 * seconds until stopScanning cancels it, and a null link cancels that loop too. selectDevice marks
 * a device Connecting, then Normal or UnableToConnect, and re-reads the paired list.
 */
package com.dorritix.shared.viewmodel.overview

import com.diamondedge.logging.logging
import com.dorritix.shared.domain.link.LinkRepository
import com.dorritix.shared.domain.model.BluetoothDevice
import com.dorritix.shared.domain.model.ScanState
import com.dorritix.shared.domain.model.errors.Either
import com.dorritix.shared.viewmodel.KmpViewModel
import kotlin.time.Duration.Companion.seconds
import kotlinx.coroutines.Job
import kotlinx.coroutines.coroutineScope
import kotlinx.coroutines.delay
import kotlinx.coroutines.isActive
import kotlinx.coroutines.launch
import kotlinx.coroutines.flow.collectLatest
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.flow.launchIn
import kotlinx.coroutines.flow.onEach

class HeadphonesScreenViewModel(
    repository: LinkRepository,
) : KmpViewModel<HeadphonesScreenState>(
    HeadphonesScreenState()
) {
    // region Variables
    private var scanningJob: Job? = null
    /**
     * Holds the latest link; settleState's default arguments and the public methods read its
     * current value rather than subscribing to it.
     */
    private val linkFlow = repository.link

    // endregion

    init {
        viewModelScope.launch {
            // With collectLatest, a new link cancels every collector started for the previous
            // link.
            repository.link.collectLatest {
                if (it == null) {
                    stopScanning()
                    return@collectLatest
                }

                // Resets to the default state on each new link so lists from the previous link do
                // not stay on screen.
                updateState {
                    HeadphonesScreenState()
                }

                // coroutineScope keeps this block suspended while the collectors run, which lets
                // collectLatest cancel all of them together.
                coroutineScope {
                    it.availableDevices.onEach { availableDevices ->
                        log.d { "New bluetooth availableDevices $availableDevices" }
                        settleState(availableDevices = availableDevices)

                        updateState {
                            // Latches to true once any non-empty set arrives; later empty or null
                            // sets do not clear it.
                            copy(hasInitialResults = hasInitialResults || availableDevices.isNullOrEmpty().not())
                        }
                    }.launchIn(this)

                    it.pairedDevicesList.onEach { pairedDevices ->
                        log.d { "New bluetooth pairedDevicesList $pairedDevices" }
                        settleState(pairedDevices = pairedDevices)
                    }.launchIn(this)

                    it.bluetooth.onEach { connectedDevice ->
                        log.d { "New bluetooth connection $connectedDevice" }
                        settleState(connectedTo = connectedDevice)
                        // Re-reads the paired list after every change of the connected device.
                        it.refreshPairedDeviceList()
                    }.launchIn(this)

                    it.availableDevicesScanState.onEach { scanState ->
                        updateState {
                            copy(scanState = scanState)
                        }
                    }.launchIn(this)

                    // Launched in viewModelScope, not in the inner scope, so the block does not
                    // wait for it and a new link does not cancel it.
                    viewModelScope.launch {
                        it.refreshPairedDeviceList()
                    }
                }
            }
        }
    }

    /**
     * Each argument defaults to the link's current value, so callers pass only the one that
     * changed. Example: connected A, paired [A, B], available {B, C, D} gives paired [B] and
     * available [C, D].
     */
    private fun settleState(
        connectedTo: BluetoothDevice? = linkFlow.value?.bluetooth?.value,
        pairedDevices: List<BluetoothDevice>? = linkFlow.value?.pairedDevicesList?.value,
        availableDevices: Set<BluetoothDevice>? = linkFlow.value?.availableDevices?.value,
    ) {
        log.d { "New settle state: $connectedTo, $pairedDevices $availableDevices" }
        val filteredPairedDevices = if (connectedTo == null) pairedDevices else pairedDevices?.filter { it != connectedTo }
        val pairedDevicesSet = filteredPairedDevices?.toCollection(LinkedHashSet())

        val filteredAvailableDevices = (if (connectedTo == null) availableDevices else availableDevices?.filter { it != connectedTo })?.let {
            if (pairedDevicesSet.isNullOrEmpty()) it else it.filterNot { pairedDevicesSet.contains(it) }
        }?.toList()
        // Maps each address to its current entry so a device's state, such as Connecting, survives
        // a list update; available entries replace paired ones with the same address.
        val filteredStateMap = HashMap<String, SelectableBluetooth>().apply {
            currentState.pairedDevices?.let { putAll(it.associateBy { it.bluetoothDevice.address }) }
            currentState.availableDevices?.let { putAll(it.associateBy { it.bluetoothDevice.address }) }
        }
        updateState {
            copy(
                pairedDevices = pairedDevicesSet?.map { filteredStateMap[it.address]?.copy(bluetoothDevice = it) ?: it.toSelectableBluetooth() },
                availableDevices = filteredAvailableDevices?.map { filteredStateMap[it.address]?.copy(bluetoothDevice = it) ?: it.toSelectableBluetooth() },
                connectedTo = connectedTo,
            )
        }
    }

    /** call this when you need the screen to search for devices to connect to **/
    suspend fun refreshAvailableHeadphones() {
        // When a scan is already running, this suspends until scanState returns to Idle, so the
        // startScanning loop never starts a second scan on top of one in progress.
        when (state.value.scanState) {
            ScanState.Idle -> {
                val device = linkFlow.value
                if (device == null) {
                    log.e { "Attempting to refresh headphones without a connected AR Device" }
                } else {
                    device.refreshAvailableDevices()
                }
            }

            ScanState.Scanning -> {
                log.d { "Already refreshing available headphones devices" }
                state.first { it.scanState is ScanState.Idle }
            }
        }
    }

    /** call this method on screen leaving **/
    fun stopScanning() {
        // Cancelling stops the loop at its isActive check or inside delay.
        scanningJob?.cancel()
    }

    /** call this to start an auto-refreshing loop of available headphones every
     * 20 seconds **/
    fun startScanning() {
        scanningJob = viewModelScope.launch {
            // If there are no available devices then we need to show a loading indicator
            // Otherwise we can just show the  existing list while we refresh
            updateState {
                val hasExistingResults = state.value.availableDevices.let { !it.isNullOrEmpty() }
                copy(hasInitialResults = hasExistingResults)
            }

            while (isActive) {
                refreshAvailableHeadphones()
                // Skips the flag update if the job was cancelled while the refresh was running.
                if (isActive) {
                    updateState { copy(hasInitialResults = true) }
                }
                delay(20.seconds)
            }
        }
    }

    /** call this when the user selects a device to connect to **/
    fun selectDevice(address: String) {
        viewModelScope.launch {
            // Marks the device Connecting at once in whichever list holds it, and sets scanState
            // to Idle.
            updateState {
                copy(
                    pairedDevices = pairedDevices?.transformDevice(address) { it.copy(state = BluetoothDeviceState.Connecting) },
                    availableDevices = availableDevices?.transformDevice(address) { it.copy(state = BluetoothDeviceState.Connecting) },
                    scanState = ScanState.Idle
                )
            }
            val result = linkFlow.value?.selectBluetooth(address)
            // Any result other than Success, including null when there is no link, ends as
            // UnableToConnect.
            val finishedState = if (result is Either.Success) {
                BluetoothDeviceState.Normal
            } else {
                BluetoothDeviceState.UnableToConnect
            }
            log.d { "Select Bluetooth device $address resulted in $result" }
            updateState {
                copy(
                    pairedDevices = pairedDevices?.transformDevice(address) { it.copy(state = finishedState) },
                    availableDevices = availableDevices?.transformDevice(address) { it.copy(state = finishedState) },
                )
            }

            // Stops here when there is no link; a refresh failure is only logged.
            val refreshResult = linkFlow.value?.refreshPairedDeviceList() ?: return@launch
            refreshResult.exceptionOrNull()?.let { log.e(it) { "Failed to refresh paired devices list" } }
        }
    }

    /** call this when the user selects to forget a device **/
    fun forgetDevice(address: String) {
        viewModelScope.launch {
            // The result is not inspected, and this method makes no state update of its own.
            linkFlow.value?.forgetBluetooth(address)
        }
    }

    companion object {
        private val log = logging()
    }
}
