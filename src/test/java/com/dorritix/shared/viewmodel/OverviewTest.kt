/*
 * Covers the screens that show and change the state of connected glasses. Each test scripts the
 * glasses and publishes them as in range, then connects through connectedToGlassesInRange, which
 * returns the link repository. The onWrite hooks copy how the glasses react to writes. A name
 * change is stored and then announced on the Bluetooth-name listener. A WPA-PSK connect whose
 * payload lacks "secret" is refused with a GATT error. The view models under test are then polled
 * with waitFor. Teardown empties the advertised list and stops the graph.
 */
package com.dorritix.shared.viewmodel

import com.dorritix.shared.blebridge.commands.command.ChangeName
import com.dorritix.shared.blebridge.commands.command.ConnectToWifiWpaEap
import com.dorritix.shared.blebridge.commands.command.ConnectToWifiWpaPsk
import com.dorritix.shared.blebridge.commands.command.ListWifi
import com.dorritix.shared.domain.model.SignalStrength
import com.dorritix.shared.domain.model.WiFi
import com.dorritix.shared.domain.model.WifiConnectionInfo
import com.dorritix.shared.domain.model.WifiProtectionType
import com.dorritix.shared.viewmodel.overview.ConnectState
import com.dorritix.shared.viewmodel.overview.EapMethodScreenState
import com.dorritix.shared.viewmodel.overview.WiFiEapScreenViewModel
import com.dorritix.shared.viewmodel.overview.WiFiScreenViewModel
import com.dorritix.shared.viewmodel.overview.WifiState
import com.dorritix.shared.blebridge.commands.command.ListenBatteryLevel
import com.dorritix.shared.blebridge.commands.command.ListenBluetoothName
import com.dorritix.shared.blebridge.link.data
import com.dorritix.shared.utils.ConnectionsSettings
import com.dorritix.shared.viewmodel.information.InformationsScreenViewModel
import com.dorritix.shared.viewmodel.overview.OverviewScreenViewModel
import android.host.StandInAdvertisement
import android.host.GattError
import android.host.StandInPeripheral
import kotlinx.coroutines.runBlocking
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config
import testing.answer
import testing.connectedToGlassesInRange
import testing.waitFor
import testing.standInGlasses
import testing.startCompanion
import testing.stopCompanion

/** C3 the glasses' overview, rename and unpair, C4 their Wi-Fi incl. EAP, and C8 their device info. */
@RunWith(RobolectricTestRunner::class)
@Config(application = android.app.Application::class)
class OverviewTest {
    /**
     * Started per test instance and ended by stopCompanion in clear.
     */
    private val koin = startCompanion()
    /**
     * Read from the graph so the tests can check what was saved: the connected glasses' name and
     * EAP secrets.
     */
    private val connections = koin.get<ConnectionsSettings>()
    @After fun clear() { StandInAdvertisement.inRange.value = emptyList(); stopCompanion() }


    @Test fun theOverviewShowsRenamesAndUnpairsTheGlasses() {
        val glasses = standInGlasses("Arc3 Demo", true, ChangeName(), ListenBatteryLevel(), ListenBluetoothName())
        val peripheral = glasses.peripheral as StandInPeripheral
        peripheral.answer(ListenBatteryLevel(), 64)
        // the glasses take a new name and announce it, as their Bluetooth name
        peripheral.onWrite = { uuid, data ->
            if (uuid == ChangeName().uuid) { peripheral.values[ListenBluetoothName().uuid] = data; peripheral.notify(ListenBluetoothName().uuid, data) }
        }
        StandInAdvertisement.inRange.value = listOf(glasses)
        val repository = connectedToGlassesInRange()
        val overview = koin.get<OverviewScreenViewModel>()
        val information = koin.get<InformationsScreenViewModel>()

        // 64 is the battery value answered above. The wait ends once the overview has subscribed
        // and received it.
        waitFor("the glasses' battery") { overview.state.value.batteryLevel == 64 }
        assertEquals("Arc3 Demo", overview.state.value.arDeviceName)
        assertEquals("office", overview.state.value.connectedWiFi?.ssid)
        // these glasses offer no key command: the link isn't encrypted, and the overview says so
        waitFor("the no-encryption warning") { overview.state.value.warnAboutNoEncryption }
        waitFor("the device info") { information.state.value.deviceInfo.data != null }
        assertEquals("SN-1", information.state.value.deviceInfo.data?.serialNumber)

        overview.changeName("Arc3 Lab")
        waitFor("the new name") { overview.state.value.arDeviceName == "Arc3 Lab" }
        // The last write to ChangeName must decode back to the new name.
        assertEquals("Arc3 Lab", runBlocking { ChangeName().decode(peripheral.written.last { it.first == ChangeName().uuid }.second) })
        // The link is moved to the new key, not copied: the map holds only "Arc3 Lab" afterwards.
        waitFor("the link under its new name") { repository.links.value.keys == setOf("Arc3 Lab") && repository.link.value?.name?.value == "Arc3 Lab" }
        waitFor("the new name saved") { connections.getConnectedGlasses() == "Arc3 Lab" }
        // A name equal to the current one is rejected. So is this 19-character name.
        assertFalse(overview.isNewBtNameValid("Arc3 Lab"))
        assertFalse(overview.isNewBtNameValid("A name far too long"))

        overview.unpairGlasses()
        // Unpairing drops the active link, and the overview marks the glasses as disconnected.
        waitFor("the unpairing") { repository.link.value == null && !overview.state.value.isArDeviceConnected }
        // The saved connected-glasses name is cleared as well.
        assertEquals(null, connections.getConnectedGlasses())
        overview.onCleared(); information.onCleared()
    }

    @Test fun theWifiScreenListsTheGlassesNetworksAndConnectsThem() {
        val glasses = standInGlasses("Arc3 Demo", true, ConnectToWifiWpaPsk())
        val peripheral = glasses.peripheral as StandInPeripheral
        peripheral.answer(ListWifi(), listOf(WiFi("office", SignalStrength.entries.last(), WifiProtectionType.WPA_PSK), WiFi("lab", SignalStrength.entries.last(), WifiProtectionType.WPA_PSK)))
        // the glasses refuse a wrong password with WrongPassword (135)
        peripheral.onWrite = { uuid, data ->
            if (uuid == ConnectToWifiWpaPsk().uuid && "secret" !in data.decodeToString()) throw GattError(135)
        }
        StandInAdvertisement.inRange.value = listOf(glasses)
        connectedToGlassesInRange()
        val wifi = koin.get<WiFiScreenViewModel>()
        wifi.startScanning()
        // The networks appear in the order the glasses listed them.
        waitFor("the glasses' networks") { wifi.state.value.results.map { it.wifi.ssid } == listOf("office", "lab") }
        assertEquals("office", wifi.state.value.connectedTo?.ssid)
        // a connection is asked for only once the current network's internet status is known
        waitFor("the internet status") { wifi.state.value.connectedTo?.hasInternet == true && !wifi.state.value.isConnecting }

        wifi.connectToWifiGeneric(WifiConnectionInfo.WifiSimpleConnectionInfo.WifiWpaPskConnectionInfo("lab", "guess"))
        waitFor("the refusal") { wifi.state.value.results.first { it.wifi.ssid == "lab" }.state == WifiState.WrongPassword }
        // A refused password is not saved.
        assertEquals(null, wifi.getWifiPassword("lab"))
        wifi.connectToWifiGeneric(WifiConnectionInfo.WifiSimpleConnectionInfo.WifiWpaPskConnectionInfo("lab", "secret"))
        // The password is saved only once the connect succeeds, so its arrival is the sign that
        // the connection went through.
        waitFor("the connection") { wifi.getWifiPassword("lab") == "secret" }
        // After success the network's state goes from WrongPassword back to Normal.
        assertEquals(WifiState.Normal, wifi.state.value.results.first { it.wifi.ssid == "lab" }.state)
        wifi.stopScanning()
        wifi.onCleared()
    }

    @Test fun theEapScreenConnectsAndKeepsItsSecrets() {
        val glasses = standInGlasses("Arc3 Demo", true, ConnectToWifiWpaEap())
        StandInAdvertisement.inRange.value = listOf(glasses)
        connectedToGlassesInRange()
        val eap = koin.get<WiFiEapScreenViewModel>()
        // Starts idle for the visible network "corp". No method or credentials are set yet, so
        // connecting is not allowed.
        eap.init(ConnectState.Idle, "corp", isHidden = false)
        assertFalse(eap.state.value.canConnect)
        // Setting a PEAP method with an identity and a password is what makes connect possible.
        eap.setEapMethodScreenState(EapMethodScreenState.EapPeapScreenState(userIdentity = "ada", userPassword = "pw"))
        eap.connect()
        waitFor("the connection") { eap.state.value.connectState == ConnectState.Connected }
        // The EAP connect is the last write to the glasses, and it decodes back to the network and
        // the user entered.
        val sent = runBlocking { ConnectToWifiWpaEap().decode((glasses.peripheral as StandInPeripheral).written.last().second) }
        assertEquals("corp" to "ada", sent.ssid to sent.username)
        // The secret is saved per SSID and returned as a Result, so getOrThrow fails the test if
        // nothing was stored.
        assertEquals("ada", connections.getEAPNetworkSecret("corp").getOrThrow().username)
        eap.onCleared()
    }
}
