/*
 * Implements Link for a single DeviceType without talking to any device: the state flows hold
 * fixed starting values, and the suspend operations hand back failure values instead of throwing.
 * The class itself never writes to its flows after construction, so observers see one steady
 * snapshot. Every operation except sendAESKey goes through simulateDelay. Wi-Fi and date-time
 * writes fail with GattWriteError.Timeout, other Either writes fail with GattWriteError.Unknown,
 * and Result-returning reads fail with an Exception carrying the message "Failure by design".
 * Because state reports Connected, callers that gate on connection state will go on to call
 * operations and receive these failures.
 */
package com.dorritix.shared.blebridge.link

import com.juul.kable.State
import com.dorritix.common.DeviceType
import com.dorritix.common.Percentage
import com.dorritix.common.TorchState
import com.dorritix.shared.blebridge.link.wifi.LinkSelectedWifi
import com.dorritix.shared.domain.appswitch.AppInfo
import com.dorritix.shared.domain.model.ARDeviceFeatureConfig
import com.dorritix.shared.domain.model.ARDeviceIP
import com.dorritix.shared.domain.model.BluetoothDevice
import com.dorritix.shared.domain.model.BrightnessMode
import com.dorritix.shared.domain.model.DeviceInfo
import com.dorritix.shared.domain.model.LocalizedDateTime
import com.dorritix.shared.domain.model.WiFi
import com.dorritix.shared.domain.model.WifiConnectionInfo
import com.dorritix.shared.domain.model.WifiProtectionType
import com.dorritix.shared.domain.model.errors.Either
import com.dorritix.shared.domain.model.errors.GattWriteError
import com.dorritix.shared.domain.model.login.LoginState
import com.dorritix.shared.domain.model.login.StartLoginPayload
import com.dorritix.shared.domain.model.p2p.P2pConnectionType
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import com.dorritix.shared.data.encryption.EncryptedBase64AESKey

// Link stub whose operations fail by design; only canConnect succeeds.
class FailLink(override val deviceType: DeviceType) : Link {

    /**
     * The cast widens the inferred element type from NotLoaded to LateValue<LinkSelectedWifi?>, so
     * the flow matches the overridden property type and could later hold a loaded value.
     */
    override val wifi = MutableStateFlow(LateValue.NotLoaded as LateValue<LinkSelectedWifi?>)
    override val internetConnection = MutableStateFlow(false)
    override val arDeviceIp = MutableStateFlow<ARDeviceIP?>(null)
    /**
     * Fixed at false, so encryption is reported as unsupported for every instance.
     */
    override val supportsEncryption = false
    override val name = MutableStateFlow("FailLink")
    override val bluetooth = MutableStateFlow<BluetoothDevice?>(null)
    /**
     * Battery level is a constant reported value and is never refreshed, since listen does
     * nothing.
     */
    override val batteryLevel = MutableStateFlow(75)
    override val isBatteryCharging = MutableStateFlow(false)
    override val needsCaptivePortalLogin = MutableStateFlow(false)
    override val torchState = MutableStateFlow(TorchState.NOT_SUPPORTED)
    override val currentForegroundApp = MutableStateFlow<AppInfo?>(null)
    /**
     * The link reports Connected from the start even though almost every operation below fails.
     */
    override val state = MutableStateFlow(State.Connected)
    /**
     * Stays at this constant because getAvailableApps never succeeds to produce a new list.
     */
    override val appSwitchAppsChecksum = MutableStateFlow(1)
    override val wifiDirectAddress = MutableStateFlow<String?>(null)
    override val brightness = MutableStateFlow<Percentage?>(null)
    override val brightnessMode = MutableStateFlow<BrightnessMode?>(null)
    override val volume = MutableStateFlow<Percentage?>(null)
    /**
     * Uses the config's default constructor, so features follow ARDeviceFeatureConfig's own
     * defaults.
     */
    override val arDeviceFeatureConfig = MutableStateFlow(ARDeviceFeatureConfig())
    override val hasBluetoothByAddress = true

    /**
     * A no-op, so none of the flows above are subscribed to any source or updated.
     */
    override fun listen() {
    }

    /**
     * Runs the action right away and returns its value unchanged, without suspending or waiting.
     * Routing results through this one helper means timing for nearly all operations is decided in
     * a single place.
     */
    private suspend fun <T> simulateDelay(action: () -> T): T {
        return action()
    }

    /**
     * The failure is wrapped in Result rather than thrown, so callers see isFailure with the
     * message "Failure by design".
     */
    override suspend fun listWiFi(): Result<List<WiFi>> =
        simulateDelay { Result.failure(Exception("Failure by design")) }

    /**
     * Wi-Fi writes all fail with Timeout, which the GattWriteError.Wifi return type accepts, so
     * callers take their timeout path rather than an unknown-error path.
     */
    override suspend fun selectWiFi(ssid: String): Either<GattWriteError.Wifi, Unit> =
        simulateDelay { Either.failure(GattWriteError.Timeout) }

    override suspend fun forgetWiFi(ssid: String): Either<GattWriteError.Wifi, Unit> =
        simulateDelay { Either.failure(GattWriteError.Timeout) }

    override suspend fun connectToWifiWpaPsk(connectionInfo: WifiConnectionInfo.WifiSimpleConnectionInfo.WifiWpaPskConnectionInfo): Either<GattWriteError.Wifi, Unit> =
        simulateDelay { Either.failure(GattWriteError.Timeout) }

    override suspend fun connectToWifiWpaEap(connectionInfo: WifiConnectionInfo.WifiEAPConnectionInfo): Either<GattWriteError.Wifi, Unit> =
        simulateDelay { Either.failure(GattWriteError.Timeout) }

    override suspend fun connectToWifiWEP(connectionInfo: WifiConnectionInfo.WifiSimpleConnectionInfo.WifiWEPConnectionInfo): Either<GattWriteError.Wifi, Unit> =
        simulateDelay { Either.failure(GattWriteError.Timeout) }

    override suspend fun connectToWifiOpen(connectionInfo: WifiConnectionInfo.WifiSimpleConnectionInfo.WifiOpenConnectionInfo): Either<GattWriteError.Wifi, Unit> =
        simulateDelay { Either.failure(GattWriteError.Timeout) }

    override suspend fun getCurrentWifiProtection(): Result<WifiProtectionType> =
        simulateDelay { Result.failure(Exception("Failure by design")) }

    override suspend fun readIsDeviceLinkedToAnAccount(): Result<Boolean> =
        simulateDelay { Result.failure(Exception("Failure by design")) }

    /**
     * This Basic write fails with Timeout, unlike the other Basic writes below, which fail with
     * Unknown.
     */
    override suspend fun sendLocalizedDateTime(localizedDateTime: LocalizedDateTime): Either<GattWriteError.Basic, Unit> =
        simulateDelay { Either.failure(GattWriteError.Timeout) }

    override suspend fun pairedDevices(): Result<List<BluetoothDevice>> =
        simulateDelay { Result.failure(Exception("Failure by design")) }

    /**
     * No Flow is returned, so a caller cannot collect any scanned devices.
     */
    override suspend fun scanBluetooth(): Result<Flow<BluetoothDevice>> =
        simulateDelay { Result.failure(Exception("Failure by design")) }

    /**
     * Bluetooth scan control and headset writes fail with Unknown instead of Timeout.
     */
    override suspend fun startScanBluetooth(): Either<GattWriteError.Basic, Unit> =
        simulateDelay { Either.failure(GattWriteError.Unknown) }

    override suspend fun stopScanBluetooth(): Either<GattWriteError.Basic, Unit> =
        simulateDelay { Either.failure(GattWriteError.Unknown) }

    override suspend fun selectBluetooth(address: String): Either<GattWriteError.Headset, Unit> =
        simulateDelay { Either.failure(GattWriteError.Unknown) }

    override suspend fun forgetBluetooth(address: String): Either<GattWriteError.Headset, Unit> =
        simulateDelay { Either.failure(GattWriteError.Unknown) }

    /**
     * All login and auth writes fail, so a login flow started against this link cannot progress
     * past its first step.
     */
    override suspend fun authenticate(refreshToken: String): Either<GattWriteError.Basic, Unit> =
        simulateDelay { Either.failure(GattWriteError.Unknown) }

    override suspend fun startLogin(payload: StartLoginPayload): Either<GattWriteError.Basic, Unit> =
        simulateDelay { Either.failure(GattWriteError.Unknown) }

    override suspend fun confirmLogin(): Either<GattWriteError.Basic, Unit> =
        simulateDelay { Either.failure(GattWriteError.Unknown) }

    override suspend fun cancelLogin(): Either<GattWriteError.Basic, Unit> =
        simulateDelay { Either.failure(GattWriteError.Unknown) }

    /**
     * Returning a failure instead of a Flow means no LoginState values can ever be observed.
     */
    override suspend fun listenLoginState(): Result<Flow<LoginState>> =
        simulateDelay { Result.failure(Exception("Failure by design")) }

    override suspend fun isAuthenticated(): Result<Boolean> =
        simulateDelay { Result.failure(Exception("Failure by design")) }

    /**
     * Returns success through the same helper as the failing calls, so connection checks pass
     * while later calls fail.
     */
    override suspend fun canConnect(): Result<Boolean> = simulateDelay { Result.success(true) }

    override suspend fun getDeviceInfo(): Result<DeviceInfo> =
        simulateDelay { Result.failure(Exception("Failure by design")) }

    override suspend fun changeName(name: String): Either<GattWriteError.Basic, Unit> =
        simulateDelay { Either.failure(GattWriteError.Unknown) }

    override suspend fun setTorch(on: Boolean): Either<GattWriteError.Basic, Unit> =
        simulateDelay { Either.failure(GattWriteError.Unknown) }

    /**
     * Does nothing, so state stays Connected after a disconnect request.
     */
    override suspend fun disconnect() {
    }

    override suspend fun setVolume(percentage: Percentage): Either<GattWriteError.Basic, Unit> =
        simulateDelay { Either.failure(GattWriteError.Unknown) }

    override suspend fun setBrightness(percentage: Percentage): Either<GattWriteError.Basic, Unit> =
        simulateDelay { Either.failure(GattWriteError.Unknown) }

    override suspend fun setBrightnessMode(brightnessMode: BrightnessMode): Either<GattWriteError.Basic, Unit> =
        simulateDelay { Either.failure(GattWriteError.Unknown) }

    override suspend fun setupSecondaryConnection(secondaryConnectionType: P2pConnectionType.SecondaryConnectionType): Either<GattWriteError.Basic, Unit> =
        simulateDelay { Either.failure(GattWriteError.Unknown) }

    /**
     * A failure is returned in place of the app list, so no AppInfo ever reaches
     * currentForegroundApp or the checksum.
     */
    override suspend fun getAvailableApps(): Either<GattWriteError.AppSwitch, List<AppInfo>> =
        simulateDelay { Either.failure(GattWriteError.Unknown) }

    override suspend fun launchApp(packageName: String): Either<GattWriteError.AppSwitch, Unit> =
        simulateDelay { Either.failure(GattWriteError.Unknown) }

    /**
     * Same failure as the other reads, written with a block body instead of an expression body.
     */
    override suspend fun readHotspotCredentials(): Result<WifiConnectionInfo.WifiSimpleConnectionInfo.WifiWpaPskConnectionInfo> {
        return simulateDelay { Result.failure(Exception("Failure by design")) }
    }
    /**
     * Builds the failure directly with Either.Failure and skips simulateDelay, so this call alone
     * is unaffected by any change to that helper.
     */
    override suspend fun sendAESKey(key: EncryptedBase64AESKey): Either<GattWriteError.Basic, Unit> = Either.Failure(GattWriteError.Unknown)

}
