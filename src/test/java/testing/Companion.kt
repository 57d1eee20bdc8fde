package testing

import com.dorritix.coroutines.AppDispatchers
import com.dorritix.shared.auth.Auth0TokenRepository
import com.dorritix.shared.data.appswitch.AppListCache
import com.dorritix.shared.data.conversation.ConversationRepository
import com.dorritix.shared.data.device.SavedDeviceRepository
import com.dorritix.shared.data.link.LinkRepositoryImpl
import com.dorritix.shared.domain.wifi.ArDeviceWifiRepository
import com.dorritix.shared.data.wifi.ArDeviceWifiRepositoryImpl
import com.dorritix.shared.data.workspace.WorkspaceRepository
import com.dorritix.shared.di.FeatureConfiguration
import com.dorritix.shared.di.platformModule
import com.dorritix.shared.di.platformViewModelsModule
import com.dorritix.shared.domain.link.DisconnectCurrentArcUseCase
import com.dorritix.shared.domain.link.LinkRepository
import com.dorritix.shared.domain.link.ObserveNoEncryptionWarningUseCase
import com.dorritix.shared.utils.ConnectionsSettings
import com.dorritix.shared.viewmodel.account.AccountViewModel
import com.dorritix.shared.viewmodel.appswitch.AppSwitchViewModel
import com.dorritix.shared.viewmodel.appswitch.ForegroundAppListener
import com.dorritix.shared.viewmodel.arccontrol.ARDeviceControlViewModel
import com.dorritix.shared.viewmodel.chathistory.ChatHistoryViewModel
import com.dorritix.shared.viewmodel.connect.ConnectViewModel
import com.dorritix.shared.viewmodel.information.InformationsScreenViewModel
import com.dorritix.shared.viewmodel.login.CompanionLoginViewModel
import com.dorritix.shared.viewmodel.overview.HeadphonesScreenViewModel
import com.dorritix.shared.viewmodel.overview.OverviewScreenViewModel
import com.dorritix.shared.viewmodel.overview.WiFiEapScreenViewModel
import com.dorritix.shared.viewmodel.overview.WiFiScreenViewModel
import com.dorritix.shared.viewmodel.pager.DevicePagerViewModel
import com.juul.kable.KableInitializer
import com.juul.tuulbox.coroutines.TuulboxCoroutinesInitializer
import com.russhwolf.settings.PreferencesSettings
import com.russhwolf.settings.Settings
import java.util.prefs.Preferences
import kotlinx.coroutines.coroutineScope
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import org.koin.android.ext.koin.androidContext
import org.koin.core.Koin
import org.koin.core.context.startKoin
import org.koin.core.context.stopKoin
import org.koin.dsl.binds
import org.koin.dsl.module
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import servers.Browser

/**
 * The Preferences node of the running companion, or null when none is running; it is shared
 * between startCompanion and stopCompanion.
 */
private var preferences: Preferences? = null

/**
 * Starts the companion module as the phone app joins it: the module's own Koin modules
 * (platformModule, platformViewModelsModule) and the app's part, its settings, repositories, use
 * cases and screens' view models; the feature configuration starts with it, as at the app's start.
 */
fun startCompanion(): Koin {
    // The nanoTime suffix gives each start its own node, so settings from an earlier run do not
    // carry over.
    val node = Preferences.userRoot().node("companion-${System.nanoTime()}").also { preferences = it }
    val app = RuntimeEnvironment.getApplication()
    // what the startup provider of the app's merged manifest does: tuulbox and Kable learn the application context
    // (created here for each test's application: AppInitializer keeps the first one for the JVM)
    TuulboxCoroutinesInitializer().create(app)
    KableInitializer().create(app)
    // the phone's Bluetooth is on, and the user let the app scan and connect
    shadowOf(app).grantPermissions(android.Manifest.permission.BLUETOOTH_SCAN, android.Manifest.permission.BLUETOOTH_CONNECT)
    shadowOf(android.bluetooth.BluetoothAdapter.getDefaultAdapter()).setState(android.bluetooth.BluetoothAdapter.STATE_ON)
    // startKoin throws when Koin is already started, so the previous run must have called
    // stopCompanion or stopKoin.
    return startKoin {
        androidContext(app)
        modules(platformModule, module {
            platformViewModelsModule()
            single { AppDispatchers() }
            // Settings are kept in this run's Preferences node, so removing the node discards
            // them.
            single<Settings> { PreferencesSettings(node) }
            // binds registers the same single instance under LinkRepository, the type that the
            // examples resolve.
            single { LinkRepositoryImpl(get()) } binds arrayOf(LinkRepository::class)
            single { ConnectionsSettings(get()) }
            single { SavedDeviceRepository(get()) }
            single { AppListCache(get()) }
            // createdAtStart builds FeatureConfiguration as soon as Koin starts instead of at its
            // first lookup.
            single(createdAtStart = true) { FeatureConfiguration(get(), get(), get()) }
            single<ArDeviceWifiRepository> { ArDeviceWifiRepositoryImpl(get(), get()) }
            single { Auth0TokenRepository(get(), get(), get()) }
            single { WorkspaceRepository(get(), get()) }
            single { ConversationRepository(get(), get()) }
            factory { DisconnectCurrentArcUseCase(get(), get()) }
            factory { ObserveNoEncryptionWarningUseCase(get(), get()) }
            single { ForegroundAppListener(get(), get()) }
            // factory gives a new view model for every get, so each caller owns the instance it
            // receives and clears it itself.
            factory { ConnectViewModel(get(), get(), get()) }
            factory { DevicePagerViewModel(get(), get(), get()) }
            factory { OverviewScreenViewModel(get(), get(), get(), get(), get()) }
            factory { WiFiScreenViewModel(get(), get(), get(), get(), get()) }
            factory { WiFiEapScreenViewModel(get(), get(), get()) }
            factory { HeadphonesScreenViewModel(get()) }
            factory { InformationsScreenViewModel(get()) }
            factory { ARDeviceControlViewModel(get()) }
            factory { AppSwitchViewModel(get(), get(), get()) }
            factory { CompanionLoginViewModel(get(), get()) }
            factory { AccountViewModel(get(), get()) }
            factory { ChatHistoryViewModel(get(), get()) }
        })
    }.koin
}

fun stopCompanion() {
    // Koin is stopped before the node is removed; resetting the variable to null makes a second
    // call skip the removal.
    stopKoin()
    preferences?.removeNode()
    preferences = null
}

/** Runs [block], a sign-in, while the phone's browser stand-in answers each login page that it opens. */
suspend fun <T> withBrowser(block: suspend () -> T): T = coroutineScope {
    // Loops until cancelled; delay is the point where cancellation takes effect, and it spaces the
    // browser's attempts 20 ms apart.
    val browser = launch { while (true) { Browser.completeCodeFlow(RuntimeEnvironment.getApplication()); delay(20) } }
    // The finally cancels the loop even when block throws; without it, coroutineScope would wait
    // forever for the endless child.
    try { block() } finally { browser.cancel() }
}
