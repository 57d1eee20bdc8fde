/*
 * Lists, as read-only properties, the companion commands a catalog implementation must expose,
 * each wrapped in an Action typed by its command class. The interface holds no state or logic.
 * Callers reach a command only through these properties, and an implementation must supply each of
 * them for the code to compile.
 */
package com.dorritix.shared.blebridge.commands.command

/**
 * The complete catalog of companion commands.
 */
interface CompanionCatalog : CommandCatalog {
    /**
     * The type argument names the command class, which fixes its UUID and serializer. For example,
     * GetDeviceInfo is a ReadCommand that decodes into DeviceInfo.
     */
    val getDeviceInfo: Action<GetDeviceInfo>
    val isAuthenticated: Action<ReadIsAuthenticated>
    val readIsDeviceLinkedToAnAccount: Action<ReadIsDeviceLinkedToAnAccount>
    val readCurrentWiFiProtection: Action<ReadCurrentWiFiProtection>
    val readHotspotCredentials: Action<ReadHotspotCredentials>
    val readNextAppSwitchingApps: Action<ReadNextAppSwitchingApps>


    /**
     * ConfirmLogin is a WriteCommand with a Unit payload, so confirming a login sends no data of
     * its own.
     */
    val startLogin: Action<StartLogin>
    val authenticate: Action<Authenticate>
    val cancelLogin: Action<CancelLogin>
    val confirmLogin: Action<ConfirmLogin>
    val changeName: Action<ChangeName>
    val launchApp: Action<LaunchApp>

    val sendAESKey: Action<SendAESKey>
    val setupSecondaryConnection: Action<SetupSecondaryConnection>


    /**
     * The four connectToWifi members differ by network security. The WEP, WPA/PSK and WPA/EAP
     * commands request EncryptionMode.IF_SUPPORTED, the open one passes no mode, and all four
     * report GattWriteError.Wifi.
     */
    val canConnect: Action<CanConnect>
    val selectWifi: Action<SelectWifi>
    val connectToWifiOpen: Action<ConnectToWifiOpen>
    val connectToWifiWEP: Action<ConnectToWifiWEP>
    val connectToWifiWpaPsk: Action<ConnectToWifiWpaPsk>
    val connectToWifiWpaEap: Action<ConnectToWifiWpaEap>
    val forgetWiFi: Action<ForgetWiFi>
    val listWifi: Action<ListWifi>
    /**
     * forgetBluetoothByAddress takes the address as a bare String and reports
     * GattWriteError.Headset rather than a WiFi error.
     */
    val selectBluetoothByAddress: Action<SelectBluetoothByAddress>
    val forgetBluetoothByAddress: Action<ForgetBluetoothByAddress>
    val scanBluetooth: Action<ScanBluetooth>
    val startScanBluetooth: Action<StartScanBluetooth>
    val stopScanBluetooth: Action<StopScanBluetooth>
    val pairedDevices: Action<PairedDevices>
    val sendLocalizedDateTime: Action<SendLocalizedDateTime>
    val setBrightness: Action<SetBrightness>
    val setVolume: Action<SetVolume>
    val setTorch: Action<SetTorch>
    val setBrightnessMode: Action<SetBrightnessMode>

    val listenBrightness: Action<ListenBrightness>
    val listenCaptivePortalLogin: Action<ListenCaptivePortalLogin>
    val listenVolume: Action<ListenVolume>
    val listenWifi: Action<ListenWifi>
    val listenWiFiDirectAddress: Action<ListenWiFiDirectAddress>
    val listenARDeviceIP: Action<ListenARDeviceIP>
    val listenIsBatteryCharging: Action<ListenIsBatteryCharging>
    val listenIsDevicePluggedIn: Action<ListenIsDevicePluggedIn>
    val listenInternetConnection: Action<ListenInternetConnection>
    val listenWifiStrength: Action<ListenWifiStrength>
    val listenBatteryLevel: Action<ListenBatteryLevel>
    val listenTimeUntilCharged: Action<ListenTimeUntilCharged>
    val listenBrightnessMode: Action<ListenBrightnessMode>
    val listenArDeviceFeatureConfig: Action<ListenArDeviceFeatureConfig>
    val listenTorchState: Action<ListenTorchState>
    val listenForegroundApp: Action<ListenForegroundApp>
    val listenAppSwitchAppsChecksum: Action<ListenAppSwitchAppsChecksum>
    val listenLoginState: Action<ListenLoginState>
    val listenBluetooth: Action<ListenBluetooth>
    val listenBluetoothName: Action<ListenBluetoothName>
}
