package com.dorritix.shared.viewmodel.pager

import com.diamondedge.logging.logging
import com.dorritix.shared.data.device.SavedDevice
import com.dorritix.shared.data.device.SavedDeviceRepository
import com.dorritix.shared.domain.link.LinkRepository
import com.dorritix.shared.domain.model.DeviceStatus
import com.dorritix.shared.domain.model.QuickSwitchState
import com.dorritix.shared.domain.model.DorriTixAdvertisement
import com.dorritix.shared.domain.model.isSameDeviceAs
import com.dorritix.shared.utils.ConnectionsSettings
import com.dorritix.shared.utils.Resource
import com.dorritix.shared.viewmodel.KmpViewModel
import com.dorritix.shared.viewmodel.overview.OverviewScreenState
import kotlin.time.Duration.Companion.seconds
import kotlinx.coroutines.Job
import kotlinx.coroutines.launch
import kotlinx.coroutines.withTimeoutOrNull
import kotlinx.coroutines.flow.distinctUntilChangedBy
import kotlinx.coroutines.flow.firstOrNull
import kotlinx.coroutines.flow.mapNotNull
import kotlinx.datetime.Clock

/**
 * Owns the saved-device list, the current pager page, and the lifecycle of
 * "tap a peek card to swap" reconnections.
 *
 * Connection state (which devices are live right now) lives in
 * [LinkRepository]; this VM mirrors that into [DevicePagerState.connectedDeviceNames]
 * for the UI.
 *
 * @property savedDeviceRepo Local store of previously-paired devices.
 * @property linkRepository Owns the device links.
 * @property connectionsSettings Records which devices have been connected.
 */
class DevicePagerViewModel(
    private val savedDeviceRepo: SavedDeviceRepository,
    private val linkRepository: LinkRepository,
    private val connectionsSettings: ConnectionsSettings,
) : KmpViewModel<DevicePagerState>(DevicePagerState()) {

    companion object {
        /** Development switch for seeding mock devices; off. */
        private const val SEED_MOCK_DEVICES = false

        /** Upper bound on a single "scan for X then connect" pass. */
        private val SCAN_TIMEOUT = 10.seconds

        private val log = logging("DevicePagerViewModel")
    }

    /** Set by [removeDeviceByName]; stays set until [clearSuppressAutoSwitch] is called. */
    var suppressAutoSwitch: Boolean = false
        private set

    /** The job that owns the in-flight scan + connect, cancelled when the user retargets. */
    private var switchJob: Job? = null

    /**
     * Names deliberately removed so the links-map sync doesn't immediately resave
     * them out of still-open link objects.
     */
    private val recentlyRemovedNames = mutableSetOf<String>()

    /**
     * Returns whether [device] is the active device, connected, or offline.
     *
     * @param device The saved device to classify.
     * @param activeDeviceName Name of the currently-active link, or `null`.
     */
    fun statusOf(device: SavedDevice, activeDeviceName: String?): DeviceStatus = when {
        // Active takes precedence over Connected, so the active device is never shown merely as
        // Connected.
        activeDeviceName != null && activeDeviceName.isSameDeviceAs(device.name) -> DeviceStatus.Active
        currentState.connectedDeviceNames.any { it.isSameDeviceAs(device.name) } -> DeviceStatus.Connected
        else -> DeviceStatus.Offline
    }

    init {
        reloadDevices()
        seedMockDevicesIfNeeded()
        observeLinkChanges()
        observeRenames()
    }

    /** Re-reads the saved list from the repo. */
    fun reloadDevices() {
        // getAll replaces the whole list, so currentPage and reconnectingIndex are not adjusted
        // here and may point past a shorter list.
        updateState { copy(savedDevices = savedDeviceRepo.getAll()) }
        log.d { "Loaded ${currentState.savedDevices.size} saved devices" }
    }

    // ─── Mock devices for development ─────────────────────────────────────────────

    /** No-op: mock device seeding is disabled ([SEED_MOCK_DEVICES] is off). */
    private fun seedMockDevicesIfNeeded() {
    }

    // ─── Observe rename events ────────────────────────────────────────────────────

    /**
     * When a device is renamed, drops the saved entry under the old name, unless
     * the old and new names refer to the same device, in which case the saved
     * entry is kept. The saved list is reloaded either way.
     */
    private fun observeRenames() {
        viewModelScope.launch {
            linkRepository.renames.collect { (oldName, newName) ->
                if (oldName.isSameDeviceAs(newName)) {
                    // Same device under a new key: keep the saved entry.
                    log.d { "Re-key '$oldName' -> '$newName' is the same device, keeping saved entry" }
                    reloadDevices()
                } else {
                    log.i { "Device renamed: '$oldName' -> '$newName', dropping the old saved entry" }
                    // The new name is not saved here; it gets an entry when the links-map observer
                    // sees the new key.
                    savedDeviceRepo.remove(oldName)
                    reloadDevices()
                }
            }
        }
    }

    // ─── Observe active link changes (auto-save battery + update connected set) ──

    /**
     * Mirrors two different views into the pager. One watches the whole `links`
     * map so `connectedDeviceNames` stays accurate and live devices are saved
     * with a battery snapshot; the other watches just the active link so
     * `currentPage` follows when the active link changes.
     */
    private fun observeLinkChanges() {
        // Watch the full connections map for connect/disconnect changes.
        viewModelScope.launch {
            linkRepository.links
                .distinctUntilChangedBy { it.keys } // Only react to name changes, not battery
                .collect { linksMap ->
                    // Update the connected-device names set whenever links change.
                    updateState { copy(connectedDeviceNames = linksMap.keys) }
                    log.d { "Live connections changed: ${linksMap.keys}" }

                    // Filter out devices the user just explicitly removed; they'd
                    // otherwise re-register themselves from a still-open link.
                    val filteredLinks = linksMap.filterKeys { name ->
                        recentlyRemovedNames.none { removed -> removed.isSameDeviceAs(name) }
                    }

                    // Sync live devices to the repository.
                    filteredLinks.map { (name, link) ->
                        SavedDevice(
                            name = name,
                            deviceTypeName = link.deviceType.name,
                            lastBatteryLevel = link.batteryLevel.value.toInt(),
                            lastBatteryCharging = link.isBatteryCharging.value,
                            lastConnectedTimestamp = Clock.System.now().toEpochMilliseconds(),
                        )
                    }.also { syncedDevices ->
                        savedDeviceRepo.saveAll(syncedDevices)
                    }
                    // saveAll runs first so the reload picks up the devices just synced.
                    reloadDevices()
                }
        }

        // Watch the active link's name to scroll the pager to the active device.
        viewModelScope.launch {
            // Only a change of the active link's name triggers this, so a re-emitted same link
            // does not reset switchState.
            linkRepository.link
                .distinctUntilChangedBy { it?.name }
                .collect { link ->
                    link?.let {
                        val deviceName = it.name.value
                        // The index is looked up in the saved list as it stands now; if the
                        // links-map observer has not yet saved a newly connected device, the page
                        // stays where it was.
                        val index = currentState.savedDevices.indexOfFirst { d ->
                            d.name.isSameDeviceAs(deviceName)
                        }
                        if (index >= 0) {
                            log.d { "Auto-scrolling pager to active device '$deviceName' at index $index" }
                        }
                        // Follow the active device, or keep the current page if it isn't saved.
                        updateState {
                            // Any active-link change ends a pending switch as Connected with no
                            // target, even if it came from a different device than the one tapped.
                            copy(
                                currentPage = if (index >= 0) index else currentPage,
                                switchState = QuickSwitchState.Connected,
                                reconnectingIndex = -1,
                            )
                        }
                    }
                }
        }
    }

    // ─── Save current device state (called when AR link is active) ────────────────

    /**
     * Persists a snapshot of the active AR link's battery state.
     *
     * @param state Current overview screen state.
     * @param serialNumber Serial number of the device.
     */
    fun saveCurrentDeviceState(state: OverviewScreenState, serialNumber: String) {
        if (!state.isArDeviceConnected) return

        savedDeviceRepo.save(
            SavedDevice(
                name = state.arDeviceName,
                deviceTypeName = state.deviceType.name,
                serialNumber = serialNumber,
                lastBatteryLevel = state.batteryLevel,
                lastBatteryCharging = state.isBatteryCharging,
                lastConnectedTimestamp = Clock.System.now().toEpochMilliseconds(),
            )
        )
        reloadDevices()
        log.d { "Snapshot saved for ${state.arDeviceName}" }
    }

    // ─── Quick switch ─────────────────────────────────────────────────────────────

    /**
     * Entry point for "user tapped the pager card at [index]".
     *
     * Two regimes: the matching device is already in the links map (instant
     * `setActiveLink`); otherwise run scan + connect. Only one switch runs at a
     * time, later taps cancel the earlier `switchJob` and start a fresh scan so
     * the user's most recent intent always wins.
     */
    fun switchToDevice(index: Int) {
        val devices = currentState.savedDevices
        // An out-of-range index, for example one left over from a list that shrank, is ignored.
        if (index !in devices.indices) return
        val target = devices[index]
        log.d { "Quick-switch to device: ${target.name}" }

        // Fast path: the device already has a live link, so just make it active.
        val liveLinks = linkRepository.links.value
        // Matches by isSameDeviceAs, and the key passed to setActiveLink is the live map key, not
        // the saved name, so a re-keyed link is still found and activated under its current key.
        val liveKey = liveLinks.keys.firstOrNull { it.isSameDeviceAs(target.name) }
        if (liveKey != null) {
            log.d { "Instant switch to already-connected device: ${target.name}" }
            switchJob?.cancel()
            linkRepository.setActiveLink(liveKey)
            updateState { copy(switchState = QuickSwitchState.Connected, reconnectingIndex = -1) }
            return
        }

        // Otherwise fall through to the standard scan + connect flow.
        log.d { "New connection to device: ${target.name}" }
        // Cancelling here rather than inside the job means a second tap stops the first scan
        // before its state updates land, so only the newest target can reach Connecting or Failed.
        switchJob?.cancel()
        updateState { copy(reconnectingIndex = index) }
        switchJob = viewModelScope.launch {
            updateState { copy(switchState = QuickSwitchState.Scanning) }
            log.d { "Scanning for ${target.name}..." }

            // A null from withTimeoutOrNull covers both a timeout and a search that ended without
            // a match; both end up in the same "Device not found" failure.
            val found = withTimeoutOrNull(SCAN_TIMEOUT) {
                scanForDevice(target.name)
            }

            if (found != null) {
                updateState { copy(switchState = QuickSwitchState.Connecting) }
                log.d { "Found ${target.name}, connecting..." }
                connectToDevice(found)
            } else {
                log.d { "Scan timeout, device ${target.name} not found" }
                updateState {
                    copy(
                        switchState = QuickSwitchState.Failed("Device not found"),
                        reconnectingIndex = -1,
                    )
                }
            }
        }
    }

    /** Attempts a one-shot reconnect to the first saved device that isn't currently connected. */
    fun attemptStartupReconnect() {
        val devices = currentState.savedDevices
        if (devices.isEmpty()) {
            log.d { "Startup reconnect: no saved devices" }
            return
        }

        val connected = currentState.connectedDeviceNames
        // Connect to the first saved device that isn't already connected.
        val targetIndex = devices.indexOfFirst { saved ->
            connected.none { it.isSameDeviceAs(saved.name) }
        }

        if (targetIndex >= 0) {
            val device = devices[targetIndex]
            log.d { "Startup reconnect: trying ${device.name} at index $targetIndex" }
            updateState { copy(currentPage = targetIndex) }
            // currentPage is set first so the pager is already on the target when switchToDevice
            // marks it as the switch target.
            switchToDevice(targetIndex)
        } else {
            log.d { "Startup reconnect: all saved devices already connected" }
        }
    }

    /**
     * Scans until it finds a device with [targetName], then returns its
     * advertisement. Used during reconnect. The caller is expected to wrap this
     * in `withTimeoutOrNull`. Returns null if the search ends without a match.
     */
    private suspend fun scanForDevice(targetName: String): DorriTixAdvertisement? {
        log.d { "scanForDevice: looking for '$targetName'" }
        return linkRepository.search()
            .mapNotNull { resource ->
                when (resource) {
                    is Resource.Success -> {
                        log.d { "Scan success: ${resource.data.map { it.name }}" }
                        // Returning the match from mapNotNull lets firstOrNull end collection,
                        // which stops the search flow at the first hit.
                        resource.data.find { it.name.isSameDeviceAs(targetName) }
                    }
                    is Resource.Loading -> {
                        log.d { "Scan loading: ${resource.partialData.map { it.name }}" }
                        // Partial results are checked too, so a match can be returned before the
                        // scan finishes.
                        resource.partialData.find { it.name.isSameDeviceAs(targetName) }
                    }
                    is Resource.Error -> {
                        log.e { "Scan error: ${resource.exception}" }
                        // Errors are logged and skipped; the scan keeps going until a match, the
                        // end of the flow, or the caller's timeout.
                        null
                    }
                }
            }
            .firstOrNull().also {
                log.d { "scanForDevice result: ${it?.name ?: "not found"}" }
            }
    }

    /** Connects [advertisement] via the repository and updates [DevicePagerState.switchState] on failure. */
    private suspend fun connectToDevice(advertisement: DorriTixAdvertisement) {
        // Collects until the connect flow ends; Success does not set switchState, so a connect
        // that succeeds but never changes the active link leaves the state at Connecting.
        linkRepository.connect(advertisement).collect { result ->
            when (result) {
                is Resource.Success -> {
                    // Record the device as connected.
                    connectionsSettings.addConnectedGlasses(advertisement.name)
                    log.d { "Connected to ${advertisement.name}" }
                    // Connected is set by the active-link observer, not here.
                }
                is Resource.Loading -> {
                    log.d { "Connecting to ${advertisement.name}..." }
                }
                is Resource.Error -> {
                    log.e { "Connect error: ${result.exception}" }
                    updateState {
                        copy(
                            switchState = QuickSwitchState.Failed("Connection failed"),
                            reconnectingIndex = -1,
                        )
                    }
                }
            }
        }
    }

    // ─── Remove device (long-press) ───────────────────────────────────────────────

    /**
     * Removes the device at [index] via [removeDeviceByName]. Resolves the index
     * to a name once, then delegates. After the remove the VM clamps
     * `currentPage` so it never points past the end of the list.
     */
    fun removeDevice(index: Int) {
        val devices = currentState.savedDevices
        if (index !in devices.indices) return
        val name = devices[index].name
        removeDeviceByName(name)
    }

    /**
     * Removes the device named [name]: disconnects it, drops it from the saved
     * list, and clamps `currentPage` to the remaining devices.
     *
     * @param name Device name to remove.
     */
    fun removeDeviceByName(name: String) {
        // Stays true until clearSuppressAutoSwitch is called; nothing in this class reads it.
        suppressAutoSwitch = true

        // Track as recently removed so the links-map observer doesn't re-save from a still-open link.
        recentlyRemovedNames.add(name)

        // Cancel any in-flight reconnect so it doesn't re-add the device.
        cancelReconnect()

        // Fire-and-forget in a coroutine so the suspend contract is honored without
        // blocking the UI. We still want the local removal to happen synchronously.
        viewModelScope.launch {
            // Launched separately from switchJob, so cancelling a later switch does not cancel
            // this disconnect.
            linkRepository.disconnectDevice(name)
        }

        // Capture the removed device's index before removal so currentPage can be clamped.
        val removedIndex = currentState.savedDevices.indexOfFirst { it.name.isSameDeviceAs(name) }
        savedDeviceRepo.remove(name)
        reloadDevices()
        val remaining = currentState.savedDevices.size

        log.d { "Removed device: $name (was index=$removedIndex), remaining=$remaining" }

        updateState {
            copy(
                currentPage = if (remaining > 0) removedIndex.coerceIn(0, remaining - 1)
                              else 0
            )
        }
    }

    /** Forgets the names tracked by [removeDeviceByName] so their links can be saved again. */
    fun clearRecentlyRemoved() {
        if (recentlyRemovedNames.isNotEmpty()) {
            log.d { "Clearing recently removed: $recentlyRemovedNames" }
            recentlyRemovedNames.clear()
        }
    }

    /** Clears the [suppressAutoSwitch] flag. */
    fun clearSuppressAutoSwitch() {
        suppressAutoSwitch = false
    }

    /** Records [page] as the current pager page. */
    fun setCurrentPage(page: Int) {
        log.d { "setCurrentPage: $page" }
        updateState { copy(currentPage = page) }
    }

    /** Cancels any in-flight scan-and-connect switch. */
    fun cancelReconnect() {
        switchJob?.cancel()
        switchJob = null
        updateState {
            copy(
                switchState = if (switchState is QuickSwitchState.Scanning || switchState is QuickSwitchState.Connecting)
                    QuickSwitchState.Idle else switchState,
                reconnectingIndex = -1,
            )
        }
        log.d { "cancelReconnect" }
    }

    /** Resets the switch state to `Idle` so the next tap can re-fire. */
    fun resetSwitchState() {
        updateState { copy(switchState = QuickSwitchState.Idle) }
    }

}
