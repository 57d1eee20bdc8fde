package examples

import com.dorritix.shared.blebridge.commands.command.ListWifi
import com.dorritix.shared.domain.link.LinkRepository
import com.dorritix.shared.domain.model.SignalStrength
import com.dorritix.shared.domain.model.WiFi
import com.dorritix.shared.domain.model.WifiProtectionType
import com.dorritix.shared.viewmodel.connect.ConnectViewModel
import android.host.StandInAdvertisement
import android.host.StandInPeripheral
import kotlinx.coroutines.runBlocking
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config
import testing.answer
import testing.idleMain
import testing.standInGlasses
import testing.startCompanion
import testing.stopCompanion

/**
 * The companion module in short, as the phone app joins it (testing/Companion.kt: its Koin modules
 * and the app's part), the link repository and the connect screen's view model, over stand-in
 * glasses in range. Scans, connects and prints
 * the Wi-Fi networks that the glasses see.
 * Run: mvn -B test -Dtest=CompanionExample
 */
@RunWith(RobolectricTestRunner::class)
@Config(application = android.app.Application::class)
class CompanionExample {
    @Test fun run() {
        val glasses = standInGlasses("Arc3 Demo")
        (glasses.peripheral as StandInPeripheral).answer(ListWifi(), listOf(
            WiFi("office", SignalStrength.entries.last(), WifiProtectionType.WPA_PSK),
            WiFi("guest", SignalStrength.entries.first(), WifiProtectionType.NONE)))
        // The glasses must be in range before discovery starts.
        StandInAdvertisement.inRange.value = listOf(glasses)
        val koin = startCompanion()
        val screen = koin.get<ConnectViewModel>()
        screen.startGlassesDiscovery()
        // Polls up to 500 times at 10 ms, about five seconds, and first() below throws if nothing
        // was found.
        repeat(500) { if (screen.state.value.results.isEmpty()) { idleMain(); Thread.sleep(10) } }
        println("found: ${screen.state.value.results.map { "${it.name} (${it.mac})" }}")
        screen.connectGlasses(screen.state.value.results.first())
        repeat(500) { if (screen.state.value.connectedGlasses == null) { idleMain(); Thread.sleep(10) } }
        println("connected: ${screen.state.value.connectedGlasses}")
        // The link exists once the glasses are connected; !! throws otherwise.
        val link = koin.get<LinkRepository>().link.value!!
        // runBlocking waits for the suspend refresh to return before wifiList is read.
        runBlocking { link.refreshWifiList() }
        println("the glasses see: ${link.wifiList.value.map { "${it.ssid} ${it.protectionType}" }}")
        screen.onCleared()
        stopCompanion()
        StandInAdvertisement.inRange.value = emptyList()
    }
}
