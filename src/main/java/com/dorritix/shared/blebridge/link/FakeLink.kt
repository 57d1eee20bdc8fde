/*
 * Simulates a connected device link entirely in memory, implementing Link without any radio
 * traffic. Wi-Fi networks and paired and scanned Bluetooth devices are kept in caller-supplied
 * mutable lists that the methods read and rewrite. Settings such as name, volume, brightness,
 * torch and selected Wi-Fi live in MutableStateFlows; setters overwrite them, so collectors see
 * each change. Many operations run through simulateDelay, which waits a random one to two seconds
 * before running the body, and nearly all report success; only connectToWifi and selectBluetooth
 * can return a failure. A coroutine started at construction steps the Wi-Fi strength and the
 * captive-portal flag over about eight seconds.
 */
package com.dorritix.shared.blebridge.link

import com.dorritix.shared.data.encryption.EncryptedBase64AESKey
import com.diamondedge.logging.logging
import com.juul.kable.State
import com.dorritix.common.DeviceType
import com.dorritix.common.Percentage
import com.dorritix.common.TorchState
import com.dorritix.coroutines.AppDispatchers
import com.dorritix.shared.blebridge.link.wifi.LinkSelectedWifi
import com.dorritix.shared.domain.appswitch.AppInfo
import com.dorritix.shared.domain.appswitch.KnownApplication
import com.dorritix.shared.domain.model.ARDeviceFeatureConfig
import com.dorritix.shared.domain.model.ARDeviceIP
import com.dorritix.shared.domain.model.BluetoothDevice
import com.dorritix.shared.domain.model.BrightnessMode
import com.dorritix.shared.domain.model.DeviceInfo
import com.dorritix.shared.domain.model.LocalizedDateTime
import com.dorritix.shared.domain.model.Privacy
import com.dorritix.shared.domain.model.SignalStrength
import com.dorritix.shared.domain.model.WiFiWithPass
import com.dorritix.shared.domain.model.WifiConnectionInfo
import com.dorritix.shared.domain.model.WifiProtectionType
import com.dorritix.shared.domain.model.errors.Either
import com.dorritix.shared.domain.model.errors.GattWriteError
import com.dorritix.shared.domain.model.login.LoginState
import com.dorritix.shared.domain.model.login.StartLoginPayload
import com.dorritix.shared.domain.model.p2p.P2pConnectionType
import kotlin.random.Random
import kotlin.time.Duration.Companion.seconds
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.flowOf
import kotlinx.coroutines.flow.map
import kotlinx.coroutines.launch

/**
 * wifis and pairedDevices must be non-empty, because construction reads wifis.maxOf and index 0 of
 * both lists. The lists are held by reference, so callers see every add, remove and replace made
 * here.
 */
class FakeLink(
    private val wifis: MutableList<WiFiWithPass> = mutableListOf(),
    private val pairedDevices: MutableList<BluetoothDevice> = mutableListOf(),
    private val currentlyScannedDevices: MutableList<BluetoothDevice> = mutableListOf(),
    initialState: State = State.Connected,
    initialName: String,
    dispatchers: AppDispatchers,
    override val deviceType: DeviceType,
) : Link {
    /**
     * Starts 100 above the largest existing network id, counting a null id as -1. For example, ids
     * 3 and null give 103, and all-null ids give 99. connectToWifi post-increments it each time it
     * assigns an id.
     */
    private var networkId = wifis.maxOf {
        it.wifi.networkId ?: -1
    } + 100

    /**
     * Changed only by the init coroutine. wifi's initial LinkSelectedWifi reads the value present
     * at construction, which is UNKNOWN.
     */
    private val _wifiStrength = MutableStateFlow(SignalStrength.UNKNOWN)

    /**
     * Starts Loaded with the first network's ssid and WPA_PSK protection, whatever that network's
     * own protectionType is. selectWiFi, forgetWiFi and connectToWifi replace it later.
     */
    override val wifi = MutableStateFlow<LateValue<LinkSelectedWifi>>(
        LateValue.Loaded(
            LinkSelectedWifi(
                wifis[0].wifi.ssid,
                _wifiStrength.value,
                WifiProtectionType.WPA_PSK,
            )
        )
    )

    override val arDeviceIp = MutableStateFlow<ARDeviceIP?>(null)

    private val _name = MutableStateFlow(initialName)
    override val name: StateFlow<String> = _name.asStateFlow()

    override val supportsEncryption: Boolean = true

    private val _internetConnection = MutableStateFlow(false)
    override val internetConnection: StateFlow<Boolean> = _internetConnection.asStateFlow()

    /**
     * Starts on the first paired device. selectBluetooth sets it, and forgetBluetooth sets it to
     * null when the forgotten address matches.
     */
    override val bluetooth = MutableStateFlow<BluetoothDevice?>(pairedDevices[0])
    override val batteryLevel = MutableStateFlow(75)
    override val isBatteryCharging = MutableStateFlow(false)
    override val needsCaptivePortalLogin = MutableStateFlow(false)
    override val torchState = MutableStateFlow(TorchState.OFF)
    override val currentForegroundApp =
        MutableStateFlow<AppInfo?>(AppInfo("UnknownApp", "com.alabala.walrus"))

    private val _state = MutableStateFlow(initialState)
    override val state: StateFlow<State> = _state.asStateFlow()

    override val appSwitchAppsChecksum: StateFlow<Int> = MutableStateFlow(1)

    private val _brightness = MutableStateFlow(Percentage(66f))
    override val brightness: StateFlow<Percentage?> = _brightness.asStateFlow()

    private val _brightnessMode = MutableStateFlow(BrightnessMode.MANUAL)
    override val brightnessMode: StateFlow<BrightnessMode?> = _brightnessMode.asStateFlow()

    private val _volume = MutableStateFlow(Percentage(40f))
    override val volume: StateFlow<Percentage?> = _volume.asStateFlow()

    private val _arDeviceFeatureConfig = MutableStateFlow(ARDeviceFeatureConfig())
    override val arDeviceFeatureConfig: StateFlow<ARDeviceFeatureConfig> =
        _arDeviceFeatureConfig.asStateFlow()

    /**
     * Launches on the main dispatcher in a fresh scope that nothing here cancels, so disconnect
     * does not stop it. At 2 s the strength becomes UNKNOWN and needsCaptivePortalLogin becomes
     * true and stays true; at 4 s the strength is WEAK, at 6 s STRONG and at 8 s EXCELLENT.
     */
    init {
        // Simulates the Wi-Fi signal strength changing over time
        CoroutineScope(dispatchers.main).launch {

            delay(2.seconds)
            _wifiStrength.value = SignalStrength.UNKNOWN
            needsCaptivePortalLogin.value = true

            delay(2.seconds)
            _wifiStrength.value = SignalStrength.WEAK

            delay(2.seconds)
            _wifiStrength.value = SignalStrength.STRONG

            delay(2.seconds)
            _wifiStrength.value = SignalStrength.EXCELLENT
        }
    }

    /**
     * Catalogue used by getAvailableApps to build its list and by launchApp to resolve a package
     * name to a display name.
     */
    private val apps = listOf(
        AppInfo("Inspect AR", KnownApplication.InspectAR.packageName),
        AppInfo("Microsoft Teams", KnownApplication.MicrosoftTeams.packageName),
        AppInfo("TeamViewerFrontline", KnownApplication.TeamViewerFrontline.packageName)
    )

    override val hasBluetoothByAddress: Boolean = true

    /**
     * The getter builds a new flow holding null on every access, so readers always see null and
     * collectors never receive a later value.
     */
    override val wifiDirectAddress: StateFlow<String?>
        get() = MutableStateFlow(null)

    /**
     * Random.nextLong(1000, 2000) yields 1000 to 1999 ms. The block then runs in the caller's
     * coroutine and its result is returned unchanged.
     */
    suspend fun <T> simulateDelay(block: () -> T): T {
        delay(Random.nextLong(1000, 2000))
        return block()
    }

    override suspend fun sendAESKey(key: EncryptedBase64AESKey): Either<GattWriteError.Basic, Unit> = simulateDelay {
        Either.Success(Unit)
    }

    /**
     * Returns at once without simulateDelay, unlike sendAESKey above.
     */
    override suspend fun setupSecondaryConnection(secondaryConnectionType: P2pConnectionType.SecondaryConnectionType): Either<GattWriteError.Basic, Unit> {
        return Either.Success(Unit)
    }

    /**
     * This and the two brightness setters store the value straight into the backing flow with no
     * range check, and the matching read-only flow emits it.
     */
    override suspend fun setVolume(percentage: Percentage): Either<GattWriteError.Basic, Unit> {
        _volume.value = percentage
        return Either.Success(Unit)
    }

    override suspend fun setBrightness(percentage: Percentage): Either<GattWriteError.Basic, Unit> {
        _brightness.value = percentage
        return Either.Success(Unit)
    }

    override suspend fun setBrightnessMode(brightnessMode: BrightnessMode): Either<GattWriteError.Basic, Unit> {
        _brightnessMode.value = brightnessMode
        return Either.Success(Unit)
    }

    /**
     * Returns the same fixed version and identifiers on every call, without delay.
     */
    override suspend fun getDeviceInfo() = Result.success(
        DeviceInfo(
            "1.3.2",
            "7C-1A-8N-2B-9L",
            "739284056172"
        )
    )

    override suspend fun getCurrentWifiProtection(): Result<WifiProtectionType> {
        return Result.success(WifiProtectionType.NONE)
    }

    override suspend fun readIsDeviceLinkedToAnAccount(): Result<Boolean> = simulateDelay {
        Result.success(true)
    }

    override suspend fun sendLocalizedDateTime(localizedDateTime: LocalizedDateTime): Either<GattWriteError.Basic, Unit> = simulateDelay {
        Either.Success(Unit)
    }

    /**
     * Only moves state to Disconnected with PeripheralDisconnected; every other flow keeps its
     * value and nothing here sets state back to Connected.
     */
    override suspend fun disconnect() {
        _state.value = State.Disconnected(State.Disconnected.Status.PeripheralDisconnected)
    }

    /**
     * Builds the 3 catalogue apps plus three more copies, giving 12 entries with duplicates. Then
     * it inserts two entries at index 0, so the last one inserted comes first: 14 items led by the
     * "Should be ignored in UI" entry and then UnknownApp.
     */
    override suspend fun getAvailableApps(): Either<GattWriteError.AppSwitch, List<AppInfo>> {
        val app =  apps.toMutableList()
        repeat(3) {
            app.addAll(apps)
        }
        app.add(0, AppInfo("UnknownApp", "com.alabala.walrus"))
        app.add(0, AppInfo("Should be ignored in UI", "com.steinwurf.adbjoinwifi"))
        return Either.Success(app)
    }

    override suspend fun launchApp(packageName: String): Either<GattWriteError.AppSwitch, Unit> {
        // tryEmit on a MutableStateFlow always succeeds. An unknown package is recorded as an
        // AppInfo named "test" carrying that package name.
        currentForegroundApp.tryEmit(
            apps.find {
                it.packageName == packageName
            } ?: AppInfo("test", packageName)
        )
        return Either.Success(Unit)
    }

    /**
     * Fixed WPA-PSK credentials with randomized MAC privacy, returned without delay.
     */
    override suspend fun readHotspotCredentials() = Result.success(
        WifiConnectionInfo.WifiSimpleConnectionInfo.WifiWpaPskConnectionInfo(
            "Test",
            "Test",
            Privacy.USE_RANDOMIZED_MAC
        )
    )

    /**
     * Maps the live list at call time, so it reflects ids assigned by connectToWifi and entries
     * removed by forgetWiFi.
     */
    override suspend fun listWiFi() =
        Result.success(wifis.map { it.wifi })

    override fun listen() {

    }

    override suspend fun setTorch(on: Boolean) = simulateDelay {
        torchState.value = if (on) TorchState.ON else TorchState.OFF
        Either.Success(Unit)
    }

    private fun getBluetooth(address: String): BluetoothDevice? {
        return pairedDevices.find { it.address == address }
    }

    /**
     * Accepts any ssid, even one missing from wifis, and builds the selection from the ssid alone
     * with LinkSelectedWifi's other fields at their defaults.
     */
    override suspend fun selectWiFi(ssid: String): Either<GattWriteError.Wifi, Unit> = simulateDelay {
        wifi.value = LateValue.Loaded(LinkSelectedWifi(ssid))
        Either.Success(Unit)
    }

    /**
     * Removes every entry with the ssid. If that network was selected, the selection moves to the
     * first remaining network, so at least one must remain or first() throws
     * NoSuchElementException. An unknown ssid changes nothing and still succeeds.
     */
    override suspend fun forgetWiFi(ssid: String): Either<GattWriteError.Wifi, Unit> = simulateDelay {
        wifis.removeAll { it.wifi.ssid == ssid }
        when (val currentWifi = wifi.value) {
            is LateValue.Loaded -> {
                if (currentWifi.data?.ssid == ssid) {
                    wifi.value =
                        LateValue.Loaded(LinkSelectedWifi(wifis.first().wifi.ssid))
                }
            }
            LateValue.NotLoaded -> { /* no-op */
            }
        }
        Either.Success(Unit)
    }

    /**
     * This and the three variants below reduce their input to ssid and password in a
     * TestConnectionInfo and share connectToWifi, dropping all protocol-specific fields.
     */
    override suspend fun connectToWifiWpaPsk(connectionInfo: WifiConnectionInfo.WifiSimpleConnectionInfo.WifiWpaPskConnectionInfo): Either<GattWriteError.Wifi, Unit> {
        return connectToWifi(
            TestConnectionInfo(
                connectionInfo.ssid,
                connectionInfo.password
            )
        )
    }

    override suspend fun connectToWifiWpaEap(connectionInfo: WifiConnectionInfo.WifiEAPConnectionInfo): Either<GattWriteError.Wifi, Unit> {
        return connectToWifi(
            TestConnectionInfo(
                connectionInfo.ssid,
                connectionInfo.password
            )
        )
    }

    override suspend fun connectToWifiWEP(connectionInfo: WifiConnectionInfo.WifiSimpleConnectionInfo.WifiWEPConnectionInfo): Either<GattWriteError.Wifi, Unit> {
        return connectToWifi(
            TestConnectionInfo(
                connectionInfo.ssid,
                connectionInfo.password
            )
        )
    }

    override suspend fun connectToWifiOpen(connectionInfo: WifiConnectionInfo.WifiSimpleConnectionInfo.WifiOpenConnectionInfo): Either<GattWriteError.Wifi, Unit> {
        return connectToWifi(
            TestConnectionInfo(
                connectionInfo.ssid,
                connectionInfo.password
            )
        )
    }

    /**
     * Always false after the delay; authenticate and the login calls succeed without changing it.
     */
    override suspend fun isAuthenticated(): Result<Boolean> = simulateDelay {
        Result.success(false)
    }

    override suspend fun canConnect(): Result<Boolean> = simulateDelay {
        Result.success(true)
    }

    override suspend fun changeName(name: String): Either<GattWriteError.Basic, Unit> = simulateDelay {
        _name.value = name
        Either.Success(Unit)
    }

    /**
     * first() throws NoSuchElementException when no stored network has the ssid. A network without
     * an id gets networkId++ through replace before the password is checked, so even a wrong
     * password assigns the id. connectWifi still refers to the old entry, whose password is the
     * same.
     */
    private suspend fun connectToWifi(connectionInfo: TestConnectionInfo) = simulateDelay {
        val connectWifi = wifis.first { it.wifi.ssid == connectionInfo.ssid }
        if (connectWifi.wifi.networkId == null) wifis.replace(
            connectWifi,
            connectWifi.copy(
                connectWifi.wifi.copy(
                    networkId = networkId++
                ), connectWifi.password
            )
        )

        // The password must match only for protected networks. For example, a WPA network stored
        // with "abc" and given "xyz" yields WrongPassword, while a NONE network accepts any
        // password.
        if (connectionInfo.password != connectWifi.password &&
            connectWifi.wifi.protectionType != WifiProtectionType.NONE
        ) {
            Either.Failure(GattWriteError.WrongPassword)
        } else {
            wifi.value = LateValue.Loaded(LinkSelectedWifi(connectWifi.wifi.ssid))
            Either.Success(Unit)
        }
    }

    /**
     * Returns the same list object that selectBluetooth and forgetBluetooth later mutate, not a
     * copy.
     */
    override suspend fun pairedDevices() = simulateDelay {
        Result.success(pairedDevices)
    }

    override suspend fun authenticate(refreshToken: String): Either<GattWriteError.Basic, Unit> = simulateDelay {
        Either.Success(Unit)
    }

    override suspend fun startLogin(payload: StartLoginPayload): Either<GattWriteError.Basic, Unit> = simulateDelay {
        Either.Success(Unit)
    }

    override suspend fun confirmLogin(): Either<GattWriteError.Basic, Unit> = simulateDelay {
        Either.Success(Unit)
    }

    override suspend fun cancelLogin(): Either<GattWriteError.Basic, Unit> = simulateDelay {
        Either.Success(Unit)
    }

    override suspend fun listenLoginState(): Result<Flow<LoginState>> = Result.success(
        flowOf(
            LoginState.Idle
        )
    )

    /**
     * toList takes a snapshot at call time. Each device is delayed one to two seconds as it is
     * collected, so emissions arrive spaced out, and devices added later do not appear.
     */
    override suspend fun scanBluetooth(): Result<Flow<BluetoothDevice>> {
        return Result.success(
            currentlyScannedDevices.toList().asFlow().map { simulateDelay { it } }
        )
    }

    override suspend fun startScanBluetooth(): Either<GattWriteError.Basic, Unit> = simulateDelay {
        Either.Success(Unit)
    }

    override suspend fun stopScanBluetooth(): Either<GattWriteError.Basic, Unit> = simulateDelay {
        Either.Success(Unit)
    }

    /**
     * Checks paired devices first, then scanned ones. A device found in either list becomes the
     * selection, is removed from the scanned list and is added to the paired list; an address in
     * neither list yields NotFound.
     */
    override suspend fun selectBluetooth(address: String): Either<GattWriteError.Headset, Unit> = simulateDelay {
        val bt = getBluetooth(address)?.also {
            bluetooth.value = it
        } ?: currentlyScannedDevices.find { it.address == address }

        bt?.let {
            bluetooth.value = it
            currentlyScannedDevices.remove(it)
            pairedDevices.add(it)
        } ?: return@simulateDelay Either.Failure(GattWriteError.NotFound)
        Either.Success(Unit)
    }

    /**
     * Clears the selection if it is the forgotten device, then moves the device from the paired
     * list to the scanned list so selectBluetooth can pick it again.
     */
    override suspend fun forgetBluetooth(address: String): Either<GattWriteError.Headset, Unit> = simulateDelay {
        val i = pairedDevices.indexOfFirst {
            it.address == address
        }
        if (bluetooth.value?.address == address) bluetooth.value = null
        currentlyScannedDevices.add(
            pairedDevices.removeAt(i)
        )

        Either.Success(Unit)
    }

    companion object {
        private val log = logging()
    }
}

/**
 * Replaces the first element equal to t, in place. check throws IllegalStateException with
 * "Element was not found" when t is absent. connectToWifi uses it to store a network with its new
 * id.
 */
internal fun <T> MutableList<T>.replace(t: T, with: T) {
    val index = indexOf(t)
    check(index != -1) { "Element was not found" }
    set(index, with)
}
