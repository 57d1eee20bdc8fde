package examples

import com.dorritix.coroutines.AppDispatchers
import com.dorritix.shared.blebridge.commands.command.ListWifi
import com.dorritix.shared.data.device.SavedDeviceRepository
import com.dorritix.shared.data.link.LinkRepositoryImpl
import com.dorritix.shared.di.platformModule
import com.dorritix.shared.domain.link.LinkRepository
import com.dorritix.shared.domain.model.SignalStrength
import com.dorritix.shared.domain.model.WiFi
import com.dorritix.shared.domain.model.WifiProtectionType
import com.dorritix.shared.utils.ConnectionsSettings
import com.dorritix.shared.viewmodel.connect.ConnectViewModel
import com.norlenex.kable.StandInAdvertisement
import com.norlenex.kable.StandInPeripheral
import com.russhwolf.settings.PreferencesSettings
import com.russhwolf.settings.Settings
import java.util.prefs.Preferences
import kotlinx.coroutines.runBlocking
import org.junit.Test
import org.junit.runner.RunWith
import org.koin.android.ext.koin.androidContext
import org.koin.core.context.startKoin
import org.koin.core.context.stopKoin
import org.koin.dsl.module
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.annotation.Config
import testing.answer
import testing.idleMain
import testing.standInGlasses

/**
 * The companion module in short, as the phone app joins it: its Koin modules, the link repository
 * and the connect screen's view model, over stand-in glasses in range. Scans, connects and prints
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
        StandInAdvertisement.inRange.value = listOf(glasses)
        val node = Preferences.userRoot().node("companion-example-${System.nanoTime()}")
        val koin = startKoin {
            androidContext(RuntimeEnvironment.getApplication())
            modules(platformModule, module {
                single { AppDispatchers() }
                single<Settings> { PreferencesSettings(node) }
                single<LinkRepository> { LinkRepositoryImpl(get()) }
                single { ConnectionsSettings(get()) }
                single { SavedDeviceRepository(get()) }
                factory { ConnectViewModel(get(), get(), get()) }
            })
        }.koin
        val screen = koin.get<ConnectViewModel>()
        screen.startGlassesDiscovery()
        repeat(500) { if (screen.state.value.results.isEmpty()) { idleMain(); Thread.sleep(10) } }
        println("found: ${screen.state.value.results.map { "${it.name} (${it.mac})" }}")
        screen.connectGlasses(screen.state.value.results.first())
        repeat(500) { if (screen.state.value.connectedGlasses == null) { idleMain(); Thread.sleep(10) } }
        println("connected: ${screen.state.value.connectedGlasses}")
        val link = koin.get<LinkRepository>().link.value!!
        runBlocking { link.refreshWifiList() }
        println("the glasses see: ${link.wifiList.value.map { "${it.ssid} ${it.protectionType}" }}")
        screen.onCleared()
        stopKoin()
        node.removeNode()
        StandInAdvertisement.inRange.value = emptyList()
    }
}
