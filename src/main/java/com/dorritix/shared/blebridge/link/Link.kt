/*
 * Describes one device reached over Bluetooth LE through Kable: live readings are StateFlows, and
 * each command is a suspend function. Writes return Either with a GattWriteError subtype for their
 * area (Basic, Wifi, Headset or AppSwitch), while reads and stream setups return Result. A few
 * properties, such as deviceType, are plain values rather than flows.
 */
package com.dorritix.shared.blebridge.link

import com.juul.kable.State
import com.dorritix.common.DeviceType
import com.dorritix.common.Percentage
import com.dorritix.common.TorchState
import com.dorritix.shared.blebridge.link.wifi.LinkSelectedWifi
import com.dorritix.shared.data.encryption.EncryptedBase64AESKey
import com.dorritix.shared.domain.appswitch.AppInfo
import com.dorritix.shared.domain.model.ARDeviceFeatureConfig
import com.dorritix.shared.domain.model.ARDeviceIP
import com.dorritix.shared.domain.model.BluetoothDevice
import com.dorritix.shared.domain.model.BrightnessMode
import com.dorritix.shared.domain.model.DeviceInfo
import com.dorritix.shared.domain.model.LocalizedDateTime
import com.dorritix.shared.domain.model.WiFi
import com.dorritix.shared.domain.model.WifiConnectionInfo.WifiEAPConnectionInfo
import com.dorritix.shared.domain.model.WifiConnectionInfo.WifiSimpleConnectionInfo
import com.dorritix.shared.domain.model.WifiProtectionType
import com.dorritix.shared.domain.model.errors.Either
import com.dorritix.shared.domain.model.errors.GattWriteError
import com.dorritix.shared.domain.model.login.LoginState
import com.dorritix.shared.domain.model.login.StartLoginPayload
import com.dorritix.shared.domain.model.p2p.P2pConnectionType.SecondaryConnectionType
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.StateFlow

interface Link {
    /**
     * Kable's connection state, which lets collectors react as the device connects or disconnects.
     */
    val state: StateFlow<State>
    val name: StateFlow<String>
    val supportsEncryption: Boolean
    /**
     * A failed read arrives as a Result failure, kept apart from a successful false.
     */
    suspend fun isAuthenticated(): Result<Boolean>
    suspend fun authenticate(refreshToken: String): Either<GattWriteError.Basic, Unit>
    val brightness: StateFlow<Percentage?>
    val volume: StateFlow<Percentage?>
    val internetConnection: StateFlow<Boolean>
    val needsCaptivePortalLogin: StateFlow<Boolean>
    /**
     * Three states can appear here: NotLoaded, Loaded(null), and Loaded with a LinkSelectedWifi.
     * The data extension maps the first two to null, so match on the type to separate them.
     */
    val wifi: StateFlow<LateValue<LinkSelectedWifi?>>
    val batteryLevel: StateFlow<Int>
    val isBatteryCharging: StateFlow<Boolean>
    val wifiDirectAddress: StateFlow<String?>
    val currentForegroundApp: StateFlow<AppInfo?>
    val deviceType: DeviceType
    val hasBluetoothByAddress: Boolean
    val brightnessMode: StateFlow<BrightnessMode?>
    val arDeviceIp: StateFlow<ARDeviceIP?>
    /**
     * Unlike most readings here, this flow and torchState are non-null, so they always hold a
     * value.
     */
    val arDeviceFeatureConfig: StateFlow<ARDeviceFeatureConfig>
    val bluetooth: StateFlow<BluetoothDevice?>
    val appSwitchAppsChecksum: StateFlow<Int?>
    val torchState: StateFlow<TorchState>

    /**
     * This is the only function here that is not suspend, so callers can invoke it outside a
     * coroutine.
     */
    fun listen()
    suspend fun disconnect()
    suspend fun sendAESKey(key: EncryptedBase64AESKey): Either<GattWriteError.Basic, Unit>
    suspend fun readHotspotCredentials(): Result<WifiSimpleConnectionInfo.WifiWpaPskConnectionInfo>
    suspend fun readIsDeviceLinkedToAnAccount(): Result<Boolean>
    suspend fun setBrightness(percentage: Percentage): Either<GattWriteError.Basic, Unit>
    suspend fun setVolume(percentage: Percentage): Either<GattWriteError.Basic, Unit>
    suspend fun selectWiFi(ssid: String): Either<GattWriteError.Wifi, Unit>
    suspend fun listWiFi(): Result<List<WiFi>>
    suspend fun startLogin(payload: StartLoginPayload): Either<GattWriteError.Basic, Unit>
    suspend fun confirmLogin(): Either<GattWriteError.Basic, Unit>
    suspend fun cancelLogin(): Either<GattWriteError.Basic, Unit>
    /**
     * The outer Result covers setting up the stream; LoginState values then arrive on the returned
     * Flow.
     */
    suspend fun listenLoginState(): Result<Flow<LoginState>>
    /**
     * Wi-Fi connection has one method per protection type, each taking the matching connection
     * info and failing with GattWriteError.Wifi.
     */
    suspend fun connectToWifiOpen(connectionInfo: WifiSimpleConnectionInfo.WifiOpenConnectionInfo): Either<GattWriteError.Wifi, Unit>
    suspend fun connectToWifiWEP(connectionInfo: WifiSimpleConnectionInfo.WifiWEPConnectionInfo): Either<GattWriteError.Wifi, Unit>
    suspend fun connectToWifiWpaPsk(connectionInfo: WifiSimpleConnectionInfo.WifiWpaPskConnectionInfo): Either<GattWriteError.Wifi, Unit>
    suspend fun connectToWifiWpaEap(connectionInfo: WifiEAPConnectionInfo): Either<GattWriteError.Wifi, Unit>
    suspend fun sendLocalizedDateTime(localizedDateTime: LocalizedDateTime): Either<GattWriteError.Basic, Unit>
    suspend fun getCurrentWifiProtection(): Result<WifiProtectionType>
    suspend fun forgetWiFi(ssid: String): Either<GattWriteError.Wifi, Unit>
    suspend fun changeName(name: String): Either<GattWriteError.Basic, Unit>
    suspend fun getDeviceInfo(): Result<DeviceInfo>
    /**
     * Scanning is split into start, stop and a Flow of found devices from scanBluetooth, and each
     * has its own error channel.
     */
    suspend fun startScanBluetooth(): Either<GattWriteError.Basic, Unit>
    suspend fun stopScanBluetooth(): Either<GattWriteError.Basic, Unit>
    suspend fun scanBluetooth(): Result<kotlinx.coroutines.flow.Flow<BluetoothDevice>>
    suspend fun pairedDevices(): Result<List<BluetoothDevice>>
    /**
     * Bluetooth device selection and removal are keyed by address and fail with the Headset error
     * subtype.
     */
    suspend fun selectBluetooth(address: String): Either<GattWriteError.Headset, Unit>
    suspend fun forgetBluetooth(address: String): Either<GattWriteError.Headset, Unit>
    /**
     * On success the Either carries the app list; failures use the AppSwitch subtype, as launchApp
     * does.
     */
    suspend fun getAvailableApps(): Either<GattWriteError.AppSwitch, List<AppInfo>>
    suspend fun launchApp(packageName: String): Either<GattWriteError.AppSwitch, Unit>
    suspend fun setupSecondaryConnection(secondaryConnectionType: SecondaryConnectionType): Either<GattWriteError.Basic, Unit>
    suspend fun setBrightnessMode(brightnessMode: BrightnessMode): Either<GattWriteError.Basic, Unit>
    suspend fun setTorch(on: Boolean): Either<GattWriteError.Basic, Unit>
    suspend fun canConnect(): Result<Boolean>
}
