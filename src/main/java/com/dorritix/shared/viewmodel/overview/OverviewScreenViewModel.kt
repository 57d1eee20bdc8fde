/*
 * Mirrors the current AR device link from LinkRepository into OverviewScreenState and exposes user
 * actions for renaming and unpairing the device and for acknowledging the WiFi and account
 * prompts. The init block seeds state from the link present at construction, then startListen
 * collects the repository's link flow. For each new link it cancels the previous link's
 * collectors, resets state and starts fresh collectors for name, controls, WiFi, headphones, IP,
 * battery, connection state, feature config and an account-link poll. A separate collector clears
 * the two late prompt values whenever the device reads as disconnected.
 */
package com.dorritix.shared.viewmodel.overview

import com.diamondedge.logging.logging
import com.juul.kable.State
import com.dorritix.common.Percentage
import com.dorritix.shared.blebridge.AdvertisementDataManager
import com.dorritix.shared.blebridge.link.LateValue
import com.dorritix.shared.blebridge.link.Link
import com.dorritix.shared.data.link.CacheableLink
import com.dorritix.shared.domain.link.DisconnectCurrentArcUseCase
import com.dorritix.shared.domain.link.LinkRepository
import com.dorritix.shared.domain.link.ObserveNoEncryptionWarningUseCase
import com.dorritix.shared.domain.model.ARDeviceIP
import com.dorritix.shared.domain.model.ScrcpyMode
import com.dorritix.shared.domain.model.errors.Either
import com.dorritix.shared.domain.wifi.ArDeviceWifiRepository
import com.dorritix.shared.domain.wifi.model.ConnectedWifi
import com.dorritix.shared.utils.ConnectionsSettings
import com.dorritix.shared.viewmodel.KmpViewModel
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Job
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.distinctUntilChanged
import kotlinx.coroutines.flow.onEach
import kotlinx.coroutines.flow.launchIn
import kotlinx.coroutines.flow.map
import kotlinx.coroutines.flow.merge
import kotlinx.coroutines.launch
import kotlin.time.Duration.Companion.seconds

class OverviewScreenViewModel(
    private val repository: LinkRepository,
    private val connectionSettings: ConnectionsSettings,
    private val arDeviceWifiRepository: ArDeviceWifiRepository,
    private val disconnectCurrentArcUseCase: DisconnectCurrentArcUseCase,
    observeNoEncryptionWarningUseCase: ObserveNoEncryptionWarningUseCase,
) :
    KmpViewModel<OverviewScreenState>(OverviewScreenState()) {

    /**
     * Seeding from the current link first gives the screen a name, battery and connected flag
     * before any flow emits; the listeners below then refine it.
     */
    init {
        updateDeviceConnectionInfo(link = repository.link.value)
        viewModelScope.launch {
            // distinctUntilChanged passes the first value and then only changes of the flag, so
            // the late values are cleared on each transition to disconnected rather than on every
            // state update.
            state
                .map { it.isArDeviceConnected }
                .distinctUntilChanged()
                .collect { isArcConnected ->
                    if (!isArcConnected) {
                        updateState {
                            copy(
                                connectedDeviceNeedsWifi = LateValue.NotLoaded,
                                shouldLinkDeviceToAccount = LateValue.NotLoaded,
                            )
                        }
                    }
                }
        }
        // This job lives in viewModelScope for the whole view model and is not part of linkJobs,
        // so link changes never cancel it; that is why the per-link reset carries
        // warnAboutNoEncryption over.
        onEachLaunch(observeNoEncryptionWarningUseCase()) { warn: Boolean ->
            updateState {
                copy(warnAboutNoEncryption = warn)
            }
        }
        startListen()
    }

    /**
     * The name saved in connectionSettings takes precedence over the link's own name. With no
     * saved name and a null link, the result is isArDeviceConnected false, isDeviceNameKnown
     * false, arDeviceName "Arc 3" and batteryLevel 100.
     */
    private fun updateDeviceConnectionInfo(link: CacheableLink?) {
        val reportedName =
            connectionSettings.getConnectedGlasses()
                ?: link?.name?.value

        updateState {
            copy(
                isArDeviceConnected = link != null,
                isDeviceNameKnown = reportedName != null,
                arDeviceName = reportedName ?: DEFAULT_NAME,
                batteryLevel = link?.batteryLevel?.value ?: 100,
            )
        }
    }

    /**
     * Setting Loaded(false) hides the WiFi prompt; for the same link, later WiFi emissions do not
     * touch this value because only the first loaded one sets it.
     */
    fun markInitialWifiConnectionHandled() {
        log.d { "AR Device initial WiFi connection handled" }

        updateState {
            copy(
                connectedDeviceNeedsWifi = LateValue.Loaded(false),
            )
        }
    }

    /**
     * While the account-link poll for the current link is still running, its next pass writes
     * Loaded(!isLinked) again and can replace this value.
     */
    fun markAccountLinked() {
        log.d { "AR Device linked to account" }

        updateState {
            copy(
                shouldLinkDeviceToAccount = LateValue.Loaded(false),
            )
        }
    }

    override fun onCleared() {
        log.d { "clearing overviewScreen viewModel" }
        super.onCleared()
    }

    /**
     * Collectors run in viewModelScope, not in the calling coroutine, so cancelling the outer
     * collect would not stop them; the returned Job is the handle startListen keeps to cancel them
     * per link.
     */
    private fun <T> onEachLaunch(flow: Flow<T>, action: suspend (T) -> Unit): Job {
        return flow.onEach { action(it) }.launchIn(viewModelScope)
    }

    private fun startListen() {
        viewModelScope.launch {
            val linkJobs = mutableListOf<Job>()
            // Cancelling the previous link's jobs before anything else keeps an old link's late
            // emissions from writing into the new link's state.
            repository.link.collect { potentialLink ->
                linkJobs.forEach { it.cancel() }
                linkJobs.clear()
                // A null link only marks the device disconnected, which in turn lets the init
                // collector reset the WiFi and account prompts to NotLoaded.
                if (potentialLink == null) {
                    updateDeviceConnectionInfo(link = null)
                    return@collect
                }
                val link = potentialLink
                // This is reset for each new link, so only the first loaded WiFi value of that
                // link sets connectedDeviceNeedsWifi. NotLoaded emissions do not count as the
                // first.
                var isFirstWiFiEmission = true
                log.d { "Starting listening on link $link..." }
                // This replaces the whole state with defaults plus the device model, dropping
                // values from any earlier link but the no-encryption warning, which its own
                // observer keeps. It runs before the listeners below start, so their emissions land
                // on the fresh state.
                currentState = OverviewScreenState(deviceType = link.deviceType, warnAboutNoEncryption = currentState.warnAboutNoEncryption)
                updateState {
                    copy(
                        hasBluetoothByAddress = link.hasBluetoothByAddress
                    )
                }
                // Unlike the other collectors, the poll is a child of this collecting coroutine,
                // yet it is still stopped on the next link through linkJobs.
                linkJobs += pollIsDeviceLinkedToAnAccountUntilTrue(
                    scope = this@launch,
                    link = link,
                )
                // A name from the link marks the name as known, replacing the DEFAULT_NAME
                // fallback.
                linkJobs += onEachLaunch(link.name) { newName ->
                    updateState {
                        copy(arDeviceName = newName, isDeviceNameKnown = true)
                    }
                }
                // The support flag only ever turns on within one link: emissions null, 40, null
                // give false, true, true; only the per-link state reset clears it.
                linkJobs += onEachLaunch(merge(link.brightness, link.volume)) { percentage: Percentage? ->
                    updateState {
                        copy(isArDeviceControlSupported = isArDeviceControlSupported || percentage != null)
                    }
                }
                // The WiFi repository is not tied to the link, but this collector is restarted for
                // each link so the first-emission rule applies afresh.
                linkJobs += onEachLaunch(arDeviceWifiRepository.connectedWifi) { currentWiFi: LateValue<ConnectedWifi?> ->
                    when (currentWiFi) {
                        is LateValue.Loaded -> {
                            // A first loaded value of null means the device has no WiFi, so the
                            // prompt shows with Loaded(true); any connected network gives
                            // Loaded(false).
                            if (isFirstWiFiEmission) {
                                updateState {
                                    copy(
                                        connectedDeviceNeedsWifi = LateValue.Loaded(
                                            data = currentWiFi.data == null,
                                        ),
                                    )
                                }
                            }
                            isFirstWiFiEmission = false
                            updateState {
                                copy(
                                    connectedWiFi = currentWiFi.data,
                                )
                            }
                        }

                        LateValue.NotLoaded -> Unit
                    }
                }
                linkJobs += onEachLaunch(link.bluetooth) { connectedHeadphones ->
                    updateState {
                        copy(
                            connectedHeadphones = connectedHeadphones,
                        )
                    }
                }
                linkJobs += onEachLaunch(link.arDeviceIp) { newIp: ARDeviceIP? ->
                    log.d { "New local ip for glasses: $newIp" }
                    updateState {
                        copy(arDeviceIp = newIp)
                    }
                }
                linkJobs += onEachLaunch(link.batteryLevel) { batteryLevel: Int ->
                    updateState {
                        copy(batteryLevel = batteryLevel)
                    }
                }
                linkJobs += onEachLaunch(link.isBatteryCharging) { isBatteryCharging: Boolean ->
                    updateState {
                        copy(isBatteryCharging = isBatteryCharging)
                    }
                }
                // Only State.Connected counts as connected; any other state sets false, which also
                // triggers the prompt reset in init.
                linkJobs += onEachLaunch(link.state) { state ->
                    updateState {
                        copy(isArDeviceConnected = state == State.Connected)
                    }
                }
                val collectionJob = onEachLaunch(link.arDeviceFeatureConfig) { config ->
                    updateState {
                        // Any scrcpy mode other than ENABLED reads as disabled.
                        copy(isScrcpyEnabledOnArDevice = config.scrcpy == ScrcpyMode.ENABLED)
                    }
                }

                linkJobs += collectionJob

                // set default parameters for link
                if (collectionJob == null) {
                    updateDeviceConnectionInfo(null)
                }
            }
        }.invokeOnCompletion {
            log.d { "listening completed" }
        }
    }

    fun unpairGlasses() {
        // Runs in viewModelScope, so clearing the view model cancels an unpair still in progress.
        viewModelScope.launch {
            disconnectCurrentArcUseCase()
        }
    }

    /**
     * A name passes only if every character is encodable, it has 1 to 13 characters, and it
     * differs from the shown name. For example, an empty string fails, "Arc 3" fails while it is
     * the current name, and a 14-character name fails. Length counts Kotlin chars, not visible
     * symbols.
     */
    fun isNewBtNameValid(name: String): Boolean {
        val allEncodable = name.all { AdvertisementDataManager.canEncode(it) }
        return allEncodable && name.length <= 13 && name.isNotEmpty() && name != currentState.arDeviceName
    }

    fun changeName(name: String) {
        // With no link the call returns without changing state or reporting an error.
        val link = repository.link.value
            ?: run {
                log.d { "No AR Device connected, returning..." }
                return
            }
        // The old name is captured before the suspend call, so the repository rename uses the name
        // shown when the user asked.
        val oldName = currentState.arDeviceName
        viewModelScope.launch {
            when (val either = link.changeName(name = name)) {
                is Either.Success -> {
                    updateState {
                        copy(
                            arDeviceName = name,
                            isDeviceNameKnown = true,
                        )
                    }
                    // Saving the new name in connectionSettings makes it win over the link's name
                    // in updateDeviceConnectionInfo.
                    connectionSettings.addConnectedGlasses(name)
                    repository.renameLink(
                        oldName = oldName,
                        newName = name,
                    )
                    log.d { "Success changing glasses name to ${currentState.arDeviceName}" }
                }
                is Either.Failure -> {
                    updateState {
                        // Only the error is set; arDeviceName keeps the previous value.
                        copy(error = Error.ChangeName)
                    }
                    log.d { "Failed changing glasses name" }
                }
            }
        }
    }

    // Checks once per second until the device reports being linked or the attempts run out
    private fun pollIsDeviceLinkedToAnAccountUntilTrue(
        scope: CoroutineScope,
        link: Link
    ) = scope.launch {
        var attempts = 0
        val maxAttempts = 60
        // The false default makes an unreadable answer count as not linked, so the prompt stays on
        // until a successful read says otherwise.
        var isLinked = link.readIsDeviceLinkedToAnAccount().getOrDefault(false)
        // Each pass publishes shouldLinkDeviceToAccount = Loaded(!isLinked). Once linked, the loop
        // waits one more second and stops. If never linked, it stops after 60 reads, about 59
        // seconds, leaving Loaded(true).
        while (true) {
            updateState { copy(shouldLinkDeviceToAccount = LateValue.Loaded(!isLinked)) }
            attempts++
            if (!isLinked && attempts >= maxAttempts) {
                log.w { "Device link check timed out after $maxAttempts attempts" }
                break
            }
            delay(1.seconds)
            if (isLinked) break
            isLinked = link.readIsDeviceLinkedToAnAccount().getOrDefault(false)
        }
    }

    companion object {
        private val log = logging()

        /**
         * Used as the shown name whenever neither connectionSettings nor the link supplies one.
         */
        const val DEFAULT_NAME = "Arc 3"
    }
}
