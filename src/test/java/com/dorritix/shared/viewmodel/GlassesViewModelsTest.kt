/*
 * Each test scripts glasses with standInGlasses: the commands they support, the values their
 * listeners answer with, and onWrite hooks that copy the glasses' reactions. Those glasses are
 * published in StandInAdvertisement.inRange. The test connects through ConnectViewModel and then
 * drives one screen's view model, polling its state flow with waitFor. Writes the app makes are
 * checked through the peripheral's written list, as (uuid, bytes) pairs decoded with the command's
 * own decode. All view models come from the one graph started per test instance, so they share the
 * link repository. Teardown empties the advertised list and stops the graph.
 */
package com.dorritix.shared.viewmodel

import com.dorritix.common.Percentage
import com.dorritix.common.TorchState
import com.dorritix.shared.blebridge.commands.command.LaunchApp
import com.dorritix.shared.blebridge.commands.command.PairedDevices
import com.dorritix.shared.blebridge.commands.command.ScanBluetooth
import com.dorritix.shared.blebridge.commands.command.SelectBluetoothByAddress
import com.dorritix.shared.domain.model.BluetoothDevice
import com.dorritix.shared.domain.model.QuickSwitchState
import com.dorritix.shared.data.device.SavedDevice
import com.dorritix.shared.viewmodel.pager.DevicePagerViewModel
import com.dorritix.shared.viewmodel.overview.BluetoothDeviceState
import com.dorritix.shared.viewmodel.overview.HeadphonesScreenViewModel
import com.dorritix.shared.blebridge.commands.command.ListenAppSwitchAppsChecksum
import com.dorritix.shared.blebridge.commands.command.ListenForegroundApp
import com.dorritix.shared.blebridge.commands.command.ListenTorchState
import com.dorritix.shared.blebridge.commands.command.ReadNextAppSwitchingApps
import com.dorritix.shared.blebridge.commands.command.commandJson
import com.dorritix.shared.domain.appswitch.AppInfo
import com.dorritix.shared.domain.model.LongChunkedValue
import com.dorritix.shared.viewmodel.appswitch.AppSwitchScreenState
import com.dorritix.shared.viewmodel.appswitch.AppSwitchViewModel
import com.dorritix.shared.viewmodel.appswitch.ForegroundAppListener
import com.dorritix.shared.blebridge.commands.command.ListenVolume
import com.dorritix.shared.blebridge.commands.command.SetTorch
import com.dorritix.shared.blebridge.commands.command.SetVolume
import com.dorritix.shared.data.device.SavedDeviceRepository
import com.dorritix.shared.data.link.LinkRepositoryImpl
import com.dorritix.shared.utils.ConnectionsSettings
import com.dorritix.shared.viewmodel.arccontrol.ARDeviceControlViewModel
import com.dorritix.shared.viewmodel.connect.ConnectViewModel
import android.host.StandInAdvertisement
import android.host.StandInPeripheral
import kotlinx.coroutines.Dispatchers
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config
import testing.answer
import testing.waitFor
import testing.standInGlasses
import testing.startCompanion
import testing.stopCompanion

/** C1 scan and connect, C2 saved glasses and switching, C5 headphones, C6 the glasses' volume and torch, C7 app switching, as the companion's screens drive them. */
@RunWith(RobolectricTestRunner::class)
@Config(application = android.app.Application::class)
class GlassesViewModelsTest {
    /**
     * JUnit builds a new instance for each test, so every test gets a fresh graph. stopCompanion
     * in clear ends it.
     */
    private val koin = startCompanion()
    /**
     * The same repository the view models use. The tests read the active link and the map of all
     * links from it.
     */
    private val repository = koin.get<LinkRepositoryImpl>()
    @After fun clear() { StandInAdvertisement.inRange.value = emptyList(); stopCompanion() }


    /**
     * single() throws if discovery finds more than one device, so tests using this helper publish
     * exactly one pair of glasses.
     */
    private fun ConnectViewModel.connectToTheGlassesInRange() {
        startGlassesDiscovery()
        waitFor("the glasses in the results") { state.value.results.isNotEmpty() }
        connectGlasses(state.value.results.single())
    }

    @Test fun theConnectScreenFindsAndConnectsGlasses() {
        val glasses = standInGlasses("Arc3 Demo")
        StandInAdvertisement.inRange.value = listOf(glasses)
        val screen = koin.get<ConnectViewModel>()

        screen.startGlassesDiscovery()
        waitFor("the glasses in the results") { screen.state.value.results.isNotEmpty() }
        // The search is still marked active after the first result arrives.
        assertTrue(screen.state.value.activeSearch)
        screen.connectGlasses(screen.state.value.results.single())
        waitFor("the connection") { screen.state.value.connectedGlasses != null }
        assertEquals("Arc3 Demo", screen.state.value.connectedGlasses)
        // The connection is saved under the advertised name, so ConnectionsSettings knows it apart
        // from the screen.
        assertEquals("Arc3 Demo", koin.get<ConnectionsSettings>().getConnectedGlasses())
        assertEquals(null, screen.state.value.error)
        // No ViewModelStore clears the view model here, so onCleared is called by hand to end its
        // work.
        screen.onCleared()
    }

    @Test fun theControlScreenFollowsAndSetsVolumeAndTorch() {
        val glasses = standInGlasses("Arc3 Demo", true, ListenVolume(), SetVolume(), ListenTorchState(), SetTorch())
        val peripheral = glasses.peripheral as StandInPeripheral
        // The first values the two listeners deliver once connected.
        peripheral.answer(ListenVolume(), Percentage(30f))
        peripheral.answer(ListenTorchState(), TorchState.OFF)
        StandInAdvertisement.inRange.value = listOf(glasses)
        val connect = koin.get<ConnectViewModel>()
        // Built before any glasses are connected, so it must take up the link when it appears
        // later.
        val control = koin.get<ARDeviceControlViewModel>()
        connect.connectToTheGlassesInRange()

        waitFor("the volume of the glasses") { control.state.value.volume == Percentage(30f) }
        // the torch is among the listeners registered after the first fourteen
        waitFor("the torch state") { control.state.value.torchState == TorchState.OFF }
        control.setVolume(Percentage(70f))
        control.setTorch(true)
        // associate keeps the last pair for each uuid, so if a command was written more than once,
        // the newest bytes are the ones checked.
        waitFor("the writes") { peripheral.written.size >= 3 }
        val sent = peripheral.written.associate { it.first to it.second }
        // decode is a suspend function, so runBlocking is needed. Decoding with the command itself
        // checks the bytes as the glasses would read them.
        assertEquals(Percentage(70f), kotlinx.coroutines.runBlocking { SetVolume().decode(sent.getValue(SetVolume().uuid)) })
        assertEquals(true, kotlinx.coroutines.runBlocking { SetTorch().decode(sent.getValue(SetTorch().uuid)) })
        // The test waits for canModifyTorch to be true again after setTorch before clearing.
        waitFor("torch control back") { control.state.value.canModifyTorch }
        connect.onCleared(); control.onCleared()
    }

    @Test fun appSwitchingListsTheGlassesAppsAndTellsOfASwitch() {
        val apps = listOf(AppInfo("Notes", "com.example.notes"), AppInfo("Camera", "com.example.camera"))
        val glasses = standInGlasses("Arc3 Demo", true, ReadNextAppSwitchingApps(), ListenAppSwitchAppsChecksum(), ListenForegroundApp(), LaunchApp())
        val peripheral = glasses.peripheral as StandInPeripheral
        // A single chunk, index 0 of 1, so one read delivers the whole list.
        peripheral.answer(ReadNextAppSwitchingApps(), LongChunkedValue<List<AppInfo>?>(apps, 0, 1))
        peripheral.answer(ListenAppSwitchAppsChecksum(), 42)
        peripheral.answer(ListenForegroundApp(), apps[0])
        StandInAdvertisement.inRange.value = listOf(glasses)
        val screen = koin.get<AppSwitchViewModel>()
        val foreground = koin.get<ForegroundAppListener>()
        val connect = koin.get<ConnectViewModel>()
        connect.connectToTheGlassesInRange()

        waitFor("the app list") { screen.state.value is AppSwitchScreenState.Loaded }
        val loaded = screen.state.value as AppSwitchScreenState.Loaded
        // The list is shown sorted by name: Camera comes before Notes, though the glasses list
        // Notes first.
        assertEquals(listOf("Camera", "Notes"), loaded.results.map { it.name })
        waitFor("the foreground app") { foreground.state.value.currentApp?.packageName == "com.example.notes" }

        // a switch asked for on the phone is told about once the glasses show another app
        foreground.onAppSwitch()
        // Asking for a switch does not flag a notification yet. Only a later change of the
        // foreground app does.
        assertEquals(false, foreground.state.value.notifyAboutAppSwitch)
        // notify returns true only if something is subscribed, so this also checks the listener is
        // active. The app is encoded with commandJson, the same format the glasses use.
        assertTrue(peripheral.notify(ListenForegroundApp().uuid, commandJson.encodeToString(AppInfo.serializer(), apps[1]).encodeToByteArray()))
        waitFor("the switch to be told") { foreground.state.value.notifyAboutAppSwitch }
        // The app that was in front before the switch is kept as previousApp.
        assertEquals("com.example.notes", foreground.state.value.previousApp?.packageName)

        screen.launchApp("com.example.camera")
        // The launch is checked only by a write to LaunchApp's uuid, not by its contents.
        waitFor("the launch") { peripheral.written.any { it.first == LaunchApp().uuid } }
        connect.onCleared(); screen.onCleared()
    }

    @Test fun appsThatCannotBeReadFailTheList() {
        // the glasses announce their apps but answer no read of them
        val glasses = standInGlasses("Arc3 Demo", true, ReadNextAppSwitchingApps(), ListenAppSwitchAppsChecksum())
        (glasses.peripheral as StandInPeripheral).answer(ListenAppSwitchAppsChecksum(), 42)
        // No value is set for ReadNextAppSwitchingApps, so reading the list cannot succeed, and
        // the state must end as Failed rather than stay loading.
        StandInAdvertisement.inRange.value = listOf(glasses)
        val screen = koin.get<AppSwitchViewModel>()
        val connect = koin.get<ConnectViewModel>()
        connect.connectToTheGlassesInRange()
        waitFor("the failure") { screen.state.value is AppSwitchScreenState.Failed }
        connect.onCleared(); screen.onCleared()
    }

    @Test fun theHeadphonesScreenPairsADeviceTheGlassesFound() {
        val headset = BluetoothDevice("Headset", isPaired = false, address = "11:22:33:44:55:66")
        val glasses = standInGlasses("Arc3 Demo", true, PairedDevices(), SelectBluetoothByAddress())
        val peripheral = glasses.peripheral as StandInPeripheral
        peripheral.answer(ScanBluetooth(), headset)
        // The glasses start with nothing paired, so the headset first shows only among the
        // available devices.
        peripheral.answer(PairedDevices(), emptyList())
        // the glasses pair what they are told to select
        peripheral.onWrite = { uuid, _ -> if (uuid == SelectBluetoothByAddress().uuid) peripheral.answer(PairedDevices(), listOf(headset.copy(isPaired = true))) }
        StandInAdvertisement.inRange.value = listOf(glasses)
        val connect = koin.get<ConnectViewModel>()
        val headphones = koin.get<HeadphonesScreenViewModel>()
        connect.connectToTheGlassesInRange()

        // availableDevices is null until the glasses have answered. Comparing the list to
        // listOf(headset) handles both cases.
        waitFor("the headset in range") { headphones.state.value.availableDevices?.map { it.bluetoothDevice } == listOf(headset) }
        headphones.selectDevice(headset.address)
        waitFor("the headset paired") { headphones.state.value.pairedDevices?.map { it.bluetoothDevice.address } == listOf(headset.address) }
        // A paired device that needs no action is in the Normal state.
        assertEquals(BluetoothDeviceState.Normal, headphones.state.value.pairedDevices!!.single().state)
        // a device is listed in one place only: paired, no longer among those in range
        assertEquals(emptyList<Any>(), headphones.state.value.availableDevices.orEmpty())
        connect.onCleared(); headphones.onCleared()
    }

    @Test fun thePagerSwitchesBetweenSavedGlasses() {
        StandInAdvertisement.inRange.value = listOf(standInGlasses("Arc3 One"), standInGlasses("Arc3 Three"))
        // Saved in this order. The pager lists the devices in the same order, and the indices
        // below refer to it.
        koin.get<SavedDeviceRepository>().saveAll(listOf(SavedDevice("Arc3 One", "Arc3"), SavedDevice("Arc3 Three", "Arc3")))
        val pager = koin.get<DevicePagerViewModel>()
        assertEquals(listOf("Arc3 One", "Arc3 Three"), pager.state.value.savedDevices.map { it.name })

        // a saved device that is not connected is scanned for and connected
        pager.switchToDevice(1)
        waitFor("the second glasses") { pager.state.value.switchState == QuickSwitchState.Connected }
        // The active link is the one the pager switched to. Its name is a state read through
        // value.
        assertEquals("Arc3 Three", repository.link.value?.name?.value)
        pager.switchToDevice(0)
        waitFor("the first glasses") { repository.link.value?.name?.value == "Arc3 One" && pager.state.value.switchState == QuickSwitchState.Connected }
        // both stay connected; switching back is instant
        pager.switchToDevice(1)
        // Checked right away, without waitFor, so switching to glasses that are already linked
        // takes effect at once.
        assertEquals("Arc3 Three", repository.link.value?.name?.value)
        // The repository keeps a link per glasses name. Switching makes one of them active but
        // drops neither.
        assertEquals(setOf("Arc3 One", "Arc3 Three"), repository.links.value.keys)
        pager.onCleared()
    }

    @Test fun removingGlassesWhileTheyAreScannedForEndsTheSwitch() {
        // No glasses with this name are advertised, so the switch stays in Scanning until
        // something ends it.
        koin.get<SavedDeviceRepository>().saveAll(listOf(SavedDevice("Arc3 Gone", "Arc3")))
        val pager = koin.get<DevicePagerViewModel>()
        pager.switchToDevice(0)
        waitFor("the scan") { pager.state.value.switchState == QuickSwitchState.Scanning }
        pager.removeDevice(0)
        // Read right after removeDevice, so the reset to Idle with no reconnecting index (-1)
        // happens synchronously.
        assertEquals(QuickSwitchState.Idle to -1, pager.state.value.switchState to pager.state.value.reconnectingIndex)
        pager.onCleared()
    }
}
