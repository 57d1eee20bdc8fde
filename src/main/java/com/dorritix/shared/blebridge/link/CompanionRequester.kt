/*
 * Binds each command class to the Requester helper that exposes it over a Bluetooth LE peripheral,
 * so that every CompanionCatalog member is met by one stored property. The peripheral and service
 * UUID go straight to Requester. During construction, read, write or listen is then called once
 * per property, in declaration order, and whatever each returns is stored. Only
 * hasBluetoothByAddress does any work on each access.
 */
package com.dorritix.shared.blebridge.link

import com.juul.kable.Peripheral
import com.dorritix.shared.blebridge.commands.command.Authenticate
import com.dorritix.shared.blebridge.commands.command.CanConnect
import com.dorritix.shared.blebridge.commands.command.CancelLogin
import com.dorritix.shared.blebridge.commands.command.ChangeName
import com.dorritix.shared.blebridge.commands.command.CompanionCatalog
import com.dorritix.shared.blebridge.commands.command.ConfirmLogin
import com.dorritix.shared.blebridge.commands.command.ConnectToWifiOpen
import com.dorritix.shared.blebridge.commands.command.ConnectToWifiWEP
import com.dorritix.shared.blebridge.commands.command.ConnectToWifiWpaEap
import com.dorritix.shared.blebridge.commands.command.ConnectToWifiWpaPsk
import com.dorritix.shared.blebridge.commands.command.ForgetBluetoothByAddress
import com.dorritix.shared.blebridge.commands.command.ForgetWiFi
import com.dorritix.shared.blebridge.commands.command.GetDeviceInfo
import com.dorritix.shared.blebridge.commands.command.LaunchApp
import com.dorritix.shared.blebridge.commands.command.ListWifi
import com.dorritix.shared.blebridge.commands.command.ListenARDeviceIP
import com.dorritix.shared.blebridge.commands.command.ListenAppSwitchAppsChecksum
import com.dorritix.shared.blebridge.commands.command.ListenArDeviceFeatureConfig
import com.dorritix.shared.blebridge.commands.command.ListenBatteryLevel
import com.dorritix.shared.blebridge.commands.command.ListenBluetooth
import com.dorritix.shared.blebridge.commands.command.ListenBluetoothName
import com.dorritix.shared.blebridge.commands.command.ListenBrightness
import com.dorritix.shared.blebridge.commands.command.ListenBrightnessMode
import com.dorritix.shared.blebridge.commands.command.ListenCaptivePortalLogin
import com.dorritix.shared.blebridge.commands.command.ListenForegroundApp
import com.dorritix.shared.blebridge.commands.command.ListenInternetConnection
import com.dorritix.shared.blebridge.commands.command.ListenIsBatteryCharging
import com.dorritix.shared.blebridge.commands.command.ListenIsDevicePluggedIn
import com.dorritix.shared.blebridge.commands.command.ListenLoginState
import com.dorritix.shared.blebridge.commands.command.ListenTimeUntilCharged
import com.dorritix.shared.blebridge.commands.command.ListenTorchState
import com.dorritix.shared.blebridge.commands.command.ListenVolume
import com.dorritix.shared.blebridge.commands.command.ListenWiFiDirectAddress
import com.dorritix.shared.blebridge.commands.command.ListenWifi
import com.dorritix.shared.blebridge.commands.command.ListenWifiStrength
import com.dorritix.shared.blebridge.commands.command.PairedDevices
import com.dorritix.shared.blebridge.commands.command.ReadCurrentWiFiProtection
import com.dorritix.shared.blebridge.commands.command.ReadHotspotCredentials
import com.dorritix.shared.blebridge.commands.command.ReadIsAuthenticated
import com.dorritix.shared.blebridge.commands.command.ReadIsDeviceLinkedToAnAccount
import com.dorritix.shared.blebridge.commands.command.ReadNextAppSwitchingApps
import com.dorritix.shared.blebridge.commands.command.ScanBluetooth
import com.dorritix.shared.blebridge.commands.command.SelectBluetoothByAddress
import com.dorritix.shared.blebridge.commands.command.SelectWifi
import com.dorritix.shared.blebridge.commands.command.SendAESKey
import com.dorritix.shared.blebridge.commands.command.SendLocalizedDateTime
import com.dorritix.shared.blebridge.commands.command.SetBrightness
import com.dorritix.shared.blebridge.commands.command.SetBrightnessMode
import com.dorritix.shared.blebridge.commands.command.SetTorch
import com.dorritix.shared.blebridge.commands.command.SetVolume
import com.dorritix.shared.blebridge.commands.command.SetupSecondaryConnection
import com.dorritix.shared.blebridge.commands.command.StartLogin
import com.dorritix.shared.blebridge.commands.command.StartScanBluetooth
import com.dorritix.shared.blebridge.commands.command.StopScanBluetooth
import java.util.UUID

/**
 * Both constructor parameters are plain parameters, not properties, so they reach only the
 * Requester constructor and are not kept as fields here; Kotlin runs that superclass constructor
 * before any initializer below.
 */
class CompanionRequester(
    peripheral: Peripheral,
    serviceUuid: UUID
) : Requester(peripheral, serviceUuid), CompanionCatalog {

    /**
     * Unlike the other reads, this one supplies its own decoding lambda. run makes the new
     * ListWifi the receiver, so this is the command handed to read, and the lambda passes its
     * argument to decodeFlatObjectArrayBestEffort and returns that result. Changing the decoder
     * therefore changes what listWifi hands back to callers.
     */
    override val listWifi = ListWifi().run { read(this) { decodeFlatObjectArrayBestEffort(it) } }

    /**
     * Every binding below follows one pattern: a new command instance is built once per
     * CompanionRequester and passed to write, read or listen, and that helper's return type
     * becomes the property's type. As initializers, these run top to bottom, and an exception from
     * any helper aborts construction of the whole object.
     */
    override val sendAESKey = write(SendAESKey())
    override val listenBluetoothName = listen(ListenBluetoothName())
    override val listenForegroundApp = listen(ListenForegroundApp())
    override val listenVolume = listen(ListenVolume())
    override val listenBrightnessMode = listen(ListenBrightnessMode())
    override val listenBrightness = listen(ListenBrightness())
    override val listenWifi = listen(ListenWifi())
    override val listenARDeviceIP = listen(ListenARDeviceIP())
    override val listenWifiStrength = listen(ListenWifiStrength())
    override val listenInternetConnection = listen(ListenInternetConnection())
    override val selectWifi = write(SelectWifi())
    override val forgetWiFi = write(ForgetWiFi())
    override val readCurrentWiFiProtection = read(ReadCurrentWiFiProtection())
    override val readHotspotCredentials = read(ReadHotspotCredentials())
    override val connectToWifiWEP = write(ConnectToWifiWEP())
    override val connectToWifiWpaEap = write(ConnectToWifiWpaEap())
    override val connectToWifiWpaPsk = write(ConnectToWifiWpaPsk())
    override val connectToWifiOpen = write(ConnectToWifiOpen())
    override val pairedDevices = read(PairedDevices())
    override val listenBluetooth = listen(ListenBluetooth())
    /**
     * Scanning is split across three properties: ScanBluetooth goes through listen, while
     * StartScanBluetooth and StopScanBluetooth further down go through write.
     */
    override val scanBluetooth = listen(ScanBluetooth())
    override val listenCaptivePortalLogin = listen(ListenCaptivePortalLogin())
    override val startScanBluetooth = write(StartScanBluetooth())
    override val stopScanBluetooth = write(StopScanBluetooth())
    override val readNextAppSwitchingApps = read(ReadNextAppSwitchingApps())
    override val selectBluetoothByAddress = write(SelectBluetoothByAddress())
    override val forgetBluetoothByAddress = write(ForgetBluetoothByAddress())
    override val listenBatteryLevel = listen(ListenBatteryLevel())
    override val listenIsBatteryCharging = listen(ListenIsBatteryCharging())
    override val listenTimeUntilCharged = listen(ListenTimeUntilCharged())
    override val listenIsDevicePluggedIn = listen(ListenIsDevicePluggedIn())
    /**
     * Login is spread over separate writes (authenticate, startLogin, confirmLogin, cancelLogin),
     * a listen for login state and a read for authentication, and nothing in this class enforces
     * an order among them.
     */
    override val authenticate = write(Authenticate())
    override val startLogin = write(StartLogin())
    override val confirmLogin = write(ConfirmLogin())
    override val cancelLogin = write(CancelLogin())
    override val listenLoginState = listen(ListenLoginState())
    /**
     * The property name here differs from the command class, because an override must carry the
     * CompanionCatalog member's name, not the command class's.
     */
    override val isAuthenticated = read(ReadIsAuthenticated())
    override val changeName = write(ChangeName())
    override val getDeviceInfo = read(GetDeviceInfo())
    override val canConnect = read(CanConnect())
    override val setBrightness = write(SetBrightness())
    override val setBrightnessMode = write(SetBrightnessMode())
    override val setVolume = write(SetVolume())
    override val launchApp = write(LaunchApp())
    override val listenAppSwitchAppsChecksum = listen(ListenAppSwitchAppsChecksum())
    override val setupSecondaryConnection = write(SetupSecondaryConnection())
    override val listenWiFiDirectAddress = listen(ListenWiFiDirectAddress())
    override val listenTorchState = listen(ListenTorchState())
    override val setTorch = write(SetTorch())
    override val listenArDeviceFeatureConfig = listen(ListenArDeviceFeatureConfig())
    override val readIsDeviceLinkedToAnAccount = read(ReadIsDeviceLinkedToAnAccount())
    override val sendLocalizedDateTime = write(SendLocalizedDateTime())

    /**
     * Computed on every access instead of stored: a fresh SelectBluetoothByAddress is built each
     * time and passed to hasCommand, so nothing is cached here. Lacking the override modifier, it
     * is not a CompanionCatalog member and is reachable only through a CompanionRequester
     * reference.
     */
    val hasBluetoothByAddress: Boolean
        get() = hasCommand(SelectBluetoothByAddress())
}
