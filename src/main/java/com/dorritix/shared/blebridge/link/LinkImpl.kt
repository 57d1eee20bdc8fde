/*
 * Wraps a connected BLE peripheral as a Link, sending each device read, write and notification
 * request through a CompanionRequester bound to the device type's service UUID. Device state is
 * mirrored into private MutableStateFlows that are exposed read-only. They hold defaults until
 * listen() is called, which registers Listener objects in order and starts one collector coroutine
 * per listener in the shared scope. The Wi-Fi flow is built from three sources: the SSID
 * notification, the last reported signal strength and a protection read. disconnect() cancels that
 * scope, which ends every collector and the shared connection-state flow.
 */
package com.dorritix.shared.blebridge.link

import com.diamondedge.logging.logging
import com.juul.kable.Peripheral
import com.juul.kable.State
import com.dorritix.common.DeviceType
import com.dorritix.common.Percentage
import com.dorritix.common.TorchState
import com.dorritix.shared.blebridge.SERVICE_UUID
import com.dorritix.shared.blebridge.commands.command.SendAESKey
import com.dorritix.shared.data.encryption.EncryptedBase64AESKey
import com.dorritix.shared.data.encryption.SharedEncryption
import com.dorritix.shared.domain.appswitch.AppInfo
import com.dorritix.shared.domain.model.ARDeviceFeatureConfig
import com.dorritix.shared.domain.model.ARDeviceIP
import com.dorritix.shared.domain.model.BluetoothDevice
import com.dorritix.shared.domain.model.BrightnessMode
import com.dorritix.shared.domain.model.DeviceInfo
import com.dorritix.shared.domain.model.LocalizedDateTime
import com.dorritix.shared.domain.model.LongChunkedValue
import com.dorritix.shared.domain.model.SignalStrength
import com.dorritix.shared.domain.model.WiFi
import com.dorritix.shared.domain.model.WifiConnectionInfo
import com.dorritix.shared.domain.model.WifiProtectionType
import com.dorritix.shared.domain.model.errors.Either
import com.dorritix.shared.domain.model.errors.GattWriteError
import com.dorritix.shared.domain.model.login.LoginState
import com.dorritix.shared.domain.model.login.StartLoginPayload
import com.dorritix.shared.domain.model.p2p.P2pConnectionType
import com.dorritix.shared.blebridge.link.wifi.LinkSelectedWifi
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.cancel
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.FlowCollector
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.SharingStarted
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.flow.onEach
import kotlinx.coroutines.flow.stateIn
import kotlinx.coroutines.flow.update
import kotlinx.coroutines.isActive
import kotlinx.coroutines.launch
import kotlinx.coroutines.withTimeoutOrNull
import kotlin.coroutines.coroutineContext
import kotlin.time.Duration.Companion.milliseconds

/**
 * The constructor is private, so instances come only from the companion invoke, which connects the
 * peripheral first. The scope owns every coroutine this class launches.
 */
class LinkImpl private constructor(
    private val peripheral: Peripheral,
    override val deviceType: DeviceType,
    initialName: String,
    private val scope: CoroutineScope
) : Link {

    // region State Variables & Properties

    private val _name = MutableStateFlow(initialName)
    /**
     * Holds the advertised initial name until bluetoothNameListener emits the device's own value.
     */
    override val name: StateFlow<String> = _name.asStateFlow()

    /**
     * Stays NotLoaded until wifiListener's first emission replaces it with Loaded. This lets
     * readers tell "no report yet" apart from a loaded null selection.
     */
    internal val _wifi = MutableStateFlow<LateValue<LinkSelectedWifi?>>(LateValue.NotLoaded)
    override val wifi: StateFlow<LateValue<LinkSelectedWifi?>> = _wifi.asStateFlow()

    private val _wifiDirectAddress = MutableStateFlow<String?>(null)
    override val wifiDirectAddress: StateFlow<String?> = _wifiDirectAddress.asStateFlow()

    // This field is used for merging signal strength data with the currently saved wifi. This will be later on used in [wifi].
    internal val _wifiSignalStrength = MutableStateFlow(SignalStrength.UNKNOWN)

    private val _arDeviceIp = MutableStateFlow<ARDeviceIP?>(null)
    override val arDeviceIp: StateFlow<ARDeviceIP?> = _arDeviceIp.asStateFlow()

    private val _brightness = MutableStateFlow<Percentage?>(null)
    override val brightness: StateFlow<Percentage?> = _brightness.asStateFlow()

    private val _brightnessMode = MutableStateFlow<BrightnessMode?>(null)
    override val brightnessMode: StateFlow<BrightnessMode?> = _brightnessMode.asStateFlow()

    private val _volume = MutableStateFlow<Percentage?>(null)
    override val volume: StateFlow<Percentage?> = _volume.asStateFlow()

    /**
     * Starts as true, so consumers see a connection until the device's first notification says
     * otherwise.
     */
    private val _internetConnection = MutableStateFlow(true)
    override val internetConnection: StateFlow<Boolean> = _internetConnection.asStateFlow()

    private val _bluetooth = MutableStateFlow<BluetoothDevice?>(null)
    override val bluetooth: StateFlow<BluetoothDevice?> = _bluetooth.asStateFlow()

    private val _isBatteryCharging = MutableStateFlow(false)
    override val isBatteryCharging: StateFlow<Boolean> = _isBatteryCharging.asStateFlow()

    /**
     * Reports 100 until batteryLevelListener's first emission.
     */
    private val _batteryLevel = MutableStateFlow(100)
    override val batteryLevel: StateFlow<Int> = _batteryLevel.asStateFlow()

    /**
     * torchListener is an overflow listener. If its registration fails, this keeps NOT_SUPPORTED,
     * because failures are only logged.
     */
    private val _torchState = MutableStateFlow(TorchState.NOT_SUPPORTED)
    override val torchState: StateFlow<TorchState> = _torchState.asStateFlow()

    private val _currentForegroundApp = MutableStateFlow<AppInfo?>(null)
    override val currentForegroundApp: StateFlow<AppInfo?> = _currentForegroundApp.asStateFlow()

    private val _needsCaptivePortalLogin = MutableStateFlow(false)
    override val needsCaptivePortalLogin: StateFlow<Boolean> = _needsCaptivePortalLogin.asStateFlow()

    private val _appSwitchAppsChecksum = MutableStateFlow<Int?>(null)
    override val appSwitchAppsChecksum: StateFlow<Int?> = _appSwitchAppsChecksum.asStateFlow()

    /**
     * Eager sharing starts collecting the peripheral state in scope at construction.
     * Connecting.Bluetooth is shown only until the peripheral flow's first value arrives.
     */
    override val state: StateFlow<State> = peripheral.state.stateIn(
        scope = scope,
        started = SharingStarted.Eagerly,
        initialValue = State.Connecting.Bluetooth
    )

    /**
     * Holds a default-constructed config until arcFeatureConfigListener reports the device's own.
     */
    private val _arDeviceFeatureConfig = MutableStateFlow(ARDeviceFeatureConfig())
    override val arDeviceFeatureConfig: StateFlow<ARDeviceFeatureConfig> = _arDeviceFeatureConfig.asStateFlow()

    // endregion

    // region Commander Initialisation & Listeners

    private val companionRequester = CompanionRequester(peripheral, deviceType.SERVICE_UUID)

    /**
     * Evaluated once at construction from the requester's command set and never rechecked
     * afterwards.
     */
    override val supportsEncryption: Boolean = companionRequester.hasCommand(SendAESKey())

    /**
     * Each Listener pairs an id, a provider that opens a notification flow, and a collector that
     * copies values into one state flow. The id is the key later recorded in confirmedListeners.
     */
    private val torchListener = Listener(
        id = "IsTorchOn",
        provider = { companionRequester.listenTorchState.listen() },
        collector = { _torchState.value = it }
    )

    private val brightnessModeListener = Listener(
        id = "BrightnessModeListener",
        provider = { companionRequester.listenBrightnessMode.listen() },
        collector = { _brightnessMode.value = it }
    )

    private val volumeListener = Listener(
        id = "Volume",
        provider = { companionRequester.listenVolume.listen() },
        collector = { _volume.value = it }
    )

    private val brightnessListener = Listener(
        id = "Brightness",
        provider = { companionRequester.listenBrightness.listen() },
        collector = { _brightness.value = it }
    )

    private val arcFeatureConfigListener = Listener(
        id = "ArcFeatureConfig",
        provider = { companionRequester.listenArDeviceFeatureConfig.listen() },
        collector = { _arDeviceFeatureConfig.value = it }
    )

    private val wifiDirectAddressListener = Listener(
        id = "WiFiDirectAddress",
        provider = { companionRequester.listenWiFiDirectAddress.listen() },
        collector = { _wifiDirectAddress.value = it }
    )

    private val appSwitchChecksumListener = Listener(
        id = "AppSwitchAppsChecksum",
        provider = { companionRequester.listenAppSwitchAppsChecksum.listen() },
        collector = { _appSwitchAppsChecksum.value = it }
    )

    private val bluetoothNameListener = Listener(
        id = "BluetoothName",
        provider = { companionRequester.listenBluetoothName.listen() },
        collector = { _name.value = it }
    )

    private val foregroundAppListener = Listener(
        "ForegroundApp",
        provider = { companionRequester.listenForegroundApp.listen() },
        collector = { _currentForegroundApp.value = it }
    )

    /**
     * For each SSID, builds a LinkSelectedWifi from the latest stored signal strength and a fresh
     * protection read. If that read fails, protection becomes null and the SSID is still
     * published. The collector suspends on the read, so later SSIDs wait for it.
     */
    private val wifiListener = Listener(
        id = "wifi",
        provider = { companionRequester.listenWifi.listen() },
        collector = { ssid ->
            _wifi.value = LateValue.Loaded(
                LinkSelectedWifi(ssid, _wifiSignalStrength.value, getCurrentWifiProtection().getOrNull())
            )
        }
    )

    private val internetConnectionListener = Listener(
        id = "internetConnection",
        provider = { companionRequester.listenInternetConnection.listen() },
        collector = { _internetConnection.value = it }
    )

    private val arDeviceIpListener = Listener(
        id = "arDeviceIp",
        provider = { companionRequester.listenARDeviceIP.listen() },
        collector = { _arDeviceIp.value = it }
    )

    private val bluetoothListener = Listener(
        id = "bluetooth",
        provider = { companionRequester.listenBluetooth.listen() },
        collector = { _bluetooth.value = it }
    )

    private val batteryLevelListener = Listener(
        id = "batteryLevel",
        provider = { companionRequester.listenBatteryLevel.listen() },
        collector = { _batteryLevel.value = it }
    )

    private val isBatteryChargingListener = Listener(
        id = "isBatteryCharging",
        provider = { companionRequester.listenIsBatteryCharging.listen() },
        collector = { _isBatteryCharging.value = it }
    )

    /**
     * The strength is always stored, so the next SSID emission picks it up. Only known strengths
     * are copied into an already loaded Wi-Fi value, so an UNKNOWN report keeps the last known
     * strength on the current network.
     */
    private val wifiStrengthListener = Listener(
        id = "wifiStrength",
        provider = { companionRequester.listenWifiStrength.listen() },
        collector = {
            _wifiSignalStrength.value = it
            if (it != SignalStrength.UNKNOWN) {
                // update wifi signal strength if it somehow changed
                _wifi.updateLoaded { wifi ->
                    wifi?.copy(signalStrength = it)
                }
            }
        }
    )

    private val captivePortalListener = Listener(
        id = "CaptivePortal",
        provider = { companionRequester.listenCaptivePortalLogin.listen() },
        collector = { _needsCaptivePortalLogin.value = it }
    )

    /**
     * Primary listeners, registered first. There are 14 of them, matching the
     * notification slots usable on Android <= 11.
     */
    private val primaryListeners: List<Listener<*>> = listOf(
        wifiListener,
        bluetoothListener,
        internetConnectionListener,
        batteryLevelListener,
        isBatteryChargingListener,
        wifiStrengthListener,
        bluetoothNameListener,
        foregroundAppListener,
        appSwitchChecksumListener,
        arcFeatureConfigListener,
        volumeListener,
        brightnessListener,
        brightnessModeListener,
        arDeviceIpListener,
    )

    /**
     * Overflow listeners, registered after all primary listeners.
     * These may silently fail on Android <= 11.
     */
    private val overflowListeners: List<Listener<*>> = listOf(
        captivePortalListener,
        wifiDirectAddressListener,
        torchListener,
    )

    /**
     * IDs of the listeners whose registration has been confirmed; awaited by [registerAndConfirm].
     */
    internal val confirmedListeners = MutableStateFlow<Set<String>>(emptySet())

    /**
     * A getter, so it reads the requester's flag on every access instead of caching it.
     */
    override val hasBluetoothByAddress: Boolean
        get() = companionRequester.hasBluetoothByAddress

    override suspend fun sendAESKey(
        key: EncryptedBase64AESKey
    ): Either<GattWriteError.Basic, Unit> {
        // The key is split into chunks of the key's own optimal size. For example, a 100-character
        // payload with size 40 is sent as 40, 40 and 20, tagged index 0, 1 and 2 of 3.
        val chunkSize = key.optimalChunkSize()
        val chunks = key.payload.chunked(chunkSize)
        log.debug { "Sending AES key of size ${key.payload.length} in ${chunks.size} chunks of $chunkSize" }
        for ((index, chunk) in chunks.withIndex()) {
            val longWriteValue = LongChunkedValue(
                chunk,
                index,
                chunks.size
            )
            // Each chunk write is awaited before the next one. The first non-success is returned
            // as is, leaving the remaining chunks unsent.
            val response = companionRequester.sendAESKey.write(longWriteValue)
            if (response !is Either.Success) {
                return response
            }
        }
        // Reached only after every chunk write succeeded, so encryption is never marked ready
        // after a partial send.
        SharedEncryption.markEncryptionReady()
        return Either.Success(Unit)
    }

    override suspend fun listWiFi(): Result<List<WiFi>> {
        return companionRequester.listWifi.read()
    }

    override suspend fun setupSecondaryConnection(secondaryConnectionType: P2pConnectionType.SecondaryConnectionType): Either<GattWriteError.Basic, Unit> {
        return companionRequester.setupSecondaryConnection.write(secondaryConnectionType)
    }

    override suspend fun readHotspotCredentials(): Result<WifiConnectionInfo.WifiSimpleConnectionInfo.WifiWpaPskConnectionInfo> {
        return companionRequester.readHotspotCredentials.read()
    }


    /**
     * Reads app chunks one after another until a chunk flagged isLast arrives with the expected
     * count. An inconsistent sequence restarts collection from scratch.
     */
    override suspend fun getAvailableApps(): Either<GattWriteError.AppSwitch, List<AppInfo>> {
        val apps = mutableListOf<AppInfo>()
        // Only failed reads consume retries. Successful chunks and checksum restarts do not, so
        // five consecutive or scattered failures end the fetch.
        var retries = 5
        var receivedChunksAmount = 0
        // The first read happens before the loop, and each pass ends by reading the next chunk, so
        // every pass handles exactly one result.
        var read = companionRequester.readNextAppSwitchingApps.read()
        while (true) {
            var allAppsLoaded = false
            read.onFailure {
                retries--
                log.error(it) { "Failed to get apps, retries left $retries" }
            }
            if (read.isSuccess) {
                val longReadValue = read.getOrNull()
                log.debug { "Received apps $longReadValue" }

                // A successful read that carries no entry aborts at once with NotAllowed and
                // discards the apps collected so far.
                if (longReadValue?.entry == null) {
                    return Either.Failure(GattWriteError.NotAllowed)
                }

                apps.addAll(longReadValue.entry!!)
                receivedChunksAmount++
                if (longReadValue.isLast && receivedChunksAmount != longReadValue.size) {
                    log.warn { "Looks like apps checksum changed in the middle of fetching apps, retrying" }
                    // Example: if isLast arrives when the chunk claims size 3 but only 2 chunks
                    // were counted, the list and counter are reset and reading continues from the
                    // next chunk.
                    apps.clear()
                    receivedChunksAmount = 0
                } else {
                    // True only when the last chunk arrives with a matching count, e.g. the third
                    // chunk of 3.
                    allAppsLoaded = longReadValue.isLast
                }
            }
            // Reaching zero retries ends the fetch as a failure; cancellation still returns Success
            // with whatever apps were collected so far, possibly a partial or empty list.
            if (!allAppsLoaded && retries <= 0) {
                return Either.Failure(GattWriteError.Unknown)
            }
            if (allAppsLoaded || !coroutineContext.isActive) {
                return Either.Success(apps)
            }
            // Also reached after a failed read that still has retries left, so the next attempt
            // follows immediately, without delay.
            read = companionRequester.readNextAppSwitchingApps.read()
        }
    }

    override suspend fun launchApp(packageName: String): Either<GattWriteError.AppSwitch, Unit> {
        return companionRequester.launchApp.write(packageName)
    }

    /**
     * Launches a separate coroutine, so registration returns at once. The id is recorded as
     * confirmed once the provider yields a flow, before any value is collected, so confirmation
     * means "subscribed" rather than "received data". collect then suspends for the flow's
     * lifetime. On provider failure the error is logged and the id is never confirmed.
     */
    private fun <T> listenFor(
        subjectName: String,
        provider: suspend () -> Result<Flow<T>>,
        collector: FlowCollector<T>
    ) {
        scope.launch {
            provider()
                .onSuccess { flow ->
                    confirmedListeners.update { it + subjectName }
                    flow.collect(collector)
                }
                .onFailure { log.error(it) { "Failed to listen for $subjectName" } }
        }
    }

    /**
     * Inner, so each listener uses this link's listenFor and therefore this link's scope.
     */
    internal inner class Listener<T : Any>(
        val id: String,
        val provider: (suspend () -> Result<Flow<T>>)?,
        val collector: FlowCollector<T>
    ) {
        fun listenForIfAvailable() {
            if (provider == null) {
                log.warn { "Command $id is not available on this commander" }
            } else {
                log.debug { "Command $id is available on this commander" }
                listenFor(id, provider, collector)
            }
        }
    }

    /**
     * Registers [listener] and waits up to 50ms for its id to appear in
     * [confirmedListeners]; the outcome is only logged.
     */
    private suspend fun registerAndConfirm(
        listener: Listener<*>,
        subjectType: String
    ) {
        listener.listenForIfAvailable()
        // The timeout only bounds this wait; it does not cancel the launched collector. A listener
        // that confirms later is still added to the set and keeps collecting.
        val confirmed = withTimeoutOrNull(50.milliseconds) {
            confirmedListeners.first { listener.id in it }
        }
        if (confirmed == null) {
            log.debug { "$subjectType '${listener.id}' did not confirm within 50ms" }
        } else {
            log.debug { "$subjectType '${listener.id}' confirmed" }
        }
    }

    /**
     * Runs in one launched coroutine, so listen() returns immediately. Registrations go strictly
     * in list order, primary then overflow. With 14 + 3 listeners, at most about 17 × 50 ms is
     * spent waiting on confirmations.
     */
    override fun listen() {
        scope.launch {
            for (listener in primaryListeners) {
                registerAndConfirm(listener, "Listener")
            }
            log.debug {
                "Registering ${overflowListeners.size} overflow BLE listeners (${overflowListeners.map { it.id }})." +
                    " These silently fail on Android <= 11 (14 usable notification slots)."
            }
            for (listener in overflowListeners) {
                registerAndConfirm(listener, "Overflow listener")
            }
            // Logs the set at this moment, so confirmations that arrive after their timeout may be
            // missing.
            log.debug { "All listeners registered. Confirmed: ${confirmedListeners.value}" }
        }
    }

    override suspend fun selectWiFi(ssid: String): Either<GattWriteError.Wifi, Unit> {
        return companionRequester.selectWifi.write(ssid)
    }

    override suspend fun forgetWiFi(ssid: String): Either<GattWriteError.Wifi, Unit> {
        return companionRequester.forgetWiFi.write(ssid)
    }

    override suspend fun connectToWifiWpaPsk(
        connectionInfo: WifiConnectionInfo.WifiSimpleConnectionInfo.WifiWpaPskConnectionInfo
    ): Either<GattWriteError.Wifi, Unit> {
        return companionRequester.connectToWifiWpaPsk.write(connectionInfo)
    }

    override suspend fun connectToWifiWEP(
        connectionInfo: WifiConnectionInfo.WifiSimpleConnectionInfo.WifiWEPConnectionInfo
    ): Either<GattWriteError.Wifi, Unit> {
        return companionRequester.connectToWifiWEP.write(connectionInfo)
    }

    override suspend fun connectToWifiOpen(
        connectionInfo: WifiConnectionInfo.WifiSimpleConnectionInfo.WifiOpenConnectionInfo
    ): Either<GattWriteError.Wifi, Unit> {
        return companionRequester.connectToWifiOpen.write(connectionInfo)
    }

    override suspend fun getCurrentWifiProtection(): Result<WifiProtectionType> {
        return companionRequester.readCurrentWiFiProtection.read()
    }


    override suspend fun readIsDeviceLinkedToAnAccount(): Result<Boolean> {
        return companionRequester.readIsDeviceLinkedToAnAccount.read()
    }

    override suspend fun sendLocalizedDateTime(
        localizedDateTime: LocalizedDateTime
    ): Either<GattWriteError.Basic, Unit> {
        return companionRequester.sendLocalizedDateTime.write(localizedDateTime)
    }

    override suspend fun connectToWifiWpaEap(
        connectionInfo: WifiConnectionInfo.WifiEAPConnectionInfo
    ): Either<GattWriteError.Wifi, Unit> {
        return companionRequester.connectToWifiWpaEap.write(connectionInfo)
    }

    override suspend fun pairedDevices(): Result<List<BluetoothDevice>> {
        return companionRequester.pairedDevices.read()
    }

    /**
     * The success path wraps the flow with per-device logging. A failed listen result passes
     * through unchanged.
     */
    override suspend fun scanBluetooth(): Result<Flow<BluetoothDevice>> {
        return companionRequester.scanBluetooth.listen().map { it.onEach { device -> log.debug { "Scanned $device" } } }
    }

    /**
     * Starting and stopping a scan are separate writes; scanBluetooth only obtains the result
     * flow.
     */
    override suspend fun startScanBluetooth(): Either<GattWriteError.Basic, Unit> {
        return companionRequester.startScanBluetooth.write(Unit)
    }

    override suspend fun stopScanBluetooth(): Either<GattWriteError.Basic, Unit> {
        return companionRequester.stopScanBluetooth.write(Unit)
    }

    override suspend fun selectBluetooth(address: String): Either<GattWriteError.Headset, Unit> {
        return companionRequester.selectBluetoothByAddress.write(address)
    }

    override suspend fun forgetBluetooth(address: String): Either<GattWriteError.Headset, Unit> {
        return companionRequester.forgetBluetoothByAddress.write(address)
    }

    override suspend fun authenticate(
        refreshToken: String
    ): Either<GattWriteError.Basic, Unit> {
        val mtu = 23
        // Chunks of 19 characters, the 23-byte default ATT MTU minus 4; a 50-character token goes
        // out as 19, 19 and 12. A failed chunk write stops the send and its error is returned.
        val tokenChunks = refreshToken.chunked(mtu - 4)
        for (partialToken in tokenChunks) {
            val response = companionRequester.authenticate.write(partialToken)
            if (response !is Either.Success) {
                return response
            }
        }
        return Either.Success(Unit)
    }

    override suspend fun startLogin(
        payload: StartLoginPayload
    ): Either<GattWriteError.Basic, Unit> {
        log.info { "Starting companion-driven device login" }
        // Login is driven by separate single writes (start, confirm, cancel); progress is observed
        // through listenLoginState.
        return companionRequester.startLogin.write(payload)
    }

    override suspend fun confirmLogin(): Either<GattWriteError.Basic, Unit> {
        log.info { "Confirming device login" }
        return companionRequester.confirmLogin.write(Unit)
    }

    override suspend fun cancelLogin(): Either<GattWriteError.Basic, Unit> {
        log.info { "Cancelling device login" }
        return companionRequester.cancelLogin.write(Unit)
    }

    override suspend fun listenLoginState(): Result<Flow<LoginState>> {
        return companionRequester.listenLoginState.listen()
    }

    override suspend fun isAuthenticated(): Result<Boolean> {
        // also logs the Result, whether success or failure, and returns it unchanged.
        return companionRequester.isAuthenticated.read().also { log.debug { "Authenticated: $it" } }
    }

    override suspend fun canConnect(): Result<Boolean> {
        return companionRequester.canConnect.read().also { log.debug { "Can Connect: $it" } }
    }

    override suspend fun changeName(name: String): Either<GattWriteError.Basic, Unit> {
        return companionRequester.changeName.write(name)
    }

    /**
     * The peripheral disconnect is awaited first. Cancelling the scope then stops every listener
     * collector and the state sharing, so this instance cannot launch further work.
     */
    override suspend fun disconnect() {
        peripheral.disconnect()
        scope.cancel()
    }

    override suspend fun getDeviceInfo(): Result<DeviceInfo> {
        return companionRequester.getDeviceInfo.read()
    }

    override suspend fun setVolume(percentage: Percentage): Either<GattWriteError.Basic, Unit> {
        return companionRequester.setVolume.write(percentage)
    }

    override suspend fun setBrightness(percentage: Percentage): Either<GattWriteError.Basic, Unit> {
        return companionRequester.setBrightness.write(percentage)
    }

    override suspend fun setBrightnessMode(brightnessMode: BrightnessMode): Either<GattWriteError.Basic, Unit> {
        return companionRequester.setBrightnessMode.write(brightnessMode)
    }

    override suspend fun setTorch(on: Boolean): Either<GattWriteError.Basic, Unit> {
        return companionRequester.setTorch.write(on)
    }
    ///endregion

    companion object {
        /**
         * One logger shared by all instances and by the nested Listener class.
         */
        internal val log = logging()

        /***
         * Connects to a Peripheral, also creates a commander to interact with it
         * @param peripheral: BleDevice to connect to
         * @param deviceType: Device type the ble device is emitting from
         * @param name: Name advertised by BLE (can be whatever the CR wants)
         */
        suspend operator fun invoke(
            peripheral: Peripheral,
            deviceType: DeviceType,
            name: String,
            scope: CoroutineScope
        ): Link {
            // Connects before construction, so the eager state sharing and requester start against
            // a connected peripheral. If connect throws, no instance is created.
            peripheral.connect()
            return LinkImpl(peripheral, deviceType, name, scope)
        }

    }
}
