/*
 * Builds the account service's Koin dependency graph: shared dispatchers, HTTP clients, Auth0,
 * Supabase, subscription and account managers, a per-request device code manager, and view models
 * for connectivity and the status bar. Clients whose settings depend on the deployment environment
 * get provider lambdas that call the EnvironmentRegistry's activeDefinition() on each use instead
 * of a fixed config. A singleton built once therefore still follows whichever environment is
 * active when it makes a request. Koin builds singletons lazily on first get, so declaration order
 * here does not matter, but every get() must find a matching type and qualifier when it is
 * resolved.
 */
package com.sylera.account.service.di

import android.accounts.AccountManager
import android.content.Context
import com.sylera.account.AriOSAccountManager
import com.sylera.account.AriOSAccountManagerImpl
import com.sylera.account.EnvironmentAccounts
import com.sylera.account.EnvironmentSource
import com.sylera.account.service.BuildConfig
import com.sylera.account.service.account.DeviceAccountAuth0Client
import com.sylera.account.service.auth0.Auth0Client
import com.sylera.account.service.enrollment.EnrollmentRepository
import com.sylera.account.service.environment.EnvironmentRegistry
import com.sylera.account.service.environment.RegistryEnvironmentSource
import com.sylera.account.service.internet.InternetViewModel
import com.sylera.account.service.login.DeviceCodeManager
import com.sylera.account.service.login.PairingCodeManager
import com.sylera.account.service.subscriptionmanager.SubscriptionManagerClient
import com.sylera.account.supabase.SupabaseManager
import com.dorritix.coroutines.AppDispatchers
import com.dorritix.devicecontrol.monitors.BatteryMonitor
import com.dorritix.networking.baseClient
import com.dorritix.networking.jsonClient
import com.dorritix.networking.NetworkClient
import com.dorritix.networking.NetworkManager
import com.dorritix.statusbar.SystemStatusViewModel
import com.dorritix.statusbar.battery.BatteryViewModel
import com.dorritix.statusbar.bluetooth.BluetoothViewModel
import com.dorritix.statusbar.network.NetworkViewModel
import com.dorritix.statusbar.time.TimeViewModel
import io.ktor.client.HttpClient
import org.koin.android.ext.koin.androidContext
import org.koin.androidx.viewmodel.dsl.viewModel
import org.koin.core.qualifier.named
import org.koin.core.qualifier.qualifier
import org.koin.dsl.module

/**
 * Koin module wiring the account service's dependencies.
 */
val serviceModule = module {

    // One shared AppDispatchers instance: NetworkManager below takes only its IO dispatcher, while
    // the other clients receive the whole object.
    single<AppDispatchers> { AppDispatchers() }

    /**
     * Auth0 client for user logins.
     */
    single<Auth0Client> {
        val registry = get<EnvironmentRegistry>()
        // The registry is fetched once, when the singleton is built, but activeDefinition() runs
        // inside the lambda, so the tenant is read again each time the client asks for its config.
        // Unlike the device account client below, this one is given no httpClient.
        Auth0Client(configProvider = { registry.activeDefinition().auth0Tenant.forUser() }, dispatchers = get())
    }

    /**
     * Device account Auth0 client, qualified by [DeviceAccountAuth0Client] so it is
     * kept apart from the unqualified user [Auth0Client] binding above.
     */
    single<Auth0Client>(qualifier = qualifier<DeviceAccountAuth0Client>()) {
        val registry = get<EnvironmentRegistry>()
        // Reads the same active tenant but through forDeviceAccount(), and shares the JSON
        // HttpClient singleton instead of being given no client.
        Auth0Client(
            configProvider = { registry.activeDefinition().auth0Tenant.forDeviceAccount() },
            dispatchers = get(),
            httpClient = get(named(NetworkClient.JSON)),
        )
    }

    /**
     * Raw OS AccountManager.
     */
    single<AccountManager> { AccountManager.get(get<Context>()) }

    /**
     * Global Network Clients
     */
    single<HttpClient>(named(NetworkClient.BASE)) { baseClient(BuildConfig.DEBUG) }
    // Both clients are built with the build's debug flag: BASE goes to NetworkManager, and JSON
    // goes to the device account Auth0 client and SubscriptionManagerClient.
    single<HttpClient>(named(NetworkClient.JSON)) { jsonClient(BuildConfig.DEBUG) }
    // The unqualified client (the entitlement catalog's) is the JSON one.
    single<HttpClient> { get(named(NetworkClient.JSON)) }
    // Uses the BASE client, not the JSON one, and runs on the IO dispatcher taken from the shared
    // AppDispatchers.
    single<NetworkManager> {
        NetworkManager(
            context = get(),
            httpClient = get(named(NetworkClient.BASE)),
            dispatcher = get<AppDispatchers>().IO
        )
    }

    /**
     * Supabase manager. Biometric prompts are disabled in debug builds.
     */
    single<SupabaseManager> { 
        val registry = get<EnvironmentRegistry>()
        // The Supabase config is read from the active environment on each use, like the Auth0
        // tenant. accountManager resolves the OS AccountManager singleton above.
        SupabaseManager(
            accountManager = get(), 
            configProvider = { registry.activeDefinition().supabaseConfig },
            dispatchers = get(),
            isDebug = BuildConfig.DEBUG
        )
    }

    // Subscription Manager client, pointed at the active environment's URL.
    single<SubscriptionManagerClient> {
        val registry = get<EnvironmentRegistry>()
        SubscriptionManagerClient(
            originProvider = { registry.activeDefinition().subscriptionManagerUrl },
            dispatchers = get(),
            httpClient = get(named(NetworkClient.JSON))
        )
    }

    // A factory, so each get builds a new DeviceCodeManager. Because no qualifier is passed,
    // auth0Client resolves to the unqualified user client, not the device account one.
    factory<DeviceCodeManager> {
        val registry = get<EnvironmentRegistry>()
        DeviceCodeManager(
            auth0Client = get(),
            deviceCodeLoginUrlProvider = { registry.activeDefinition().deviceCodeLoginUrl },
        )
    }

    /** Enrollment bridge (see EnrollmentRepository). */
    single<EnrollmentRepository> {
        EnrollmentRepository(client = get(), accountManager = get())
    }

    // ── EnvironmentRegistry wiring ─────────────────────────────────────────
    // RegistryEnvironmentSource is the bridge from the EnvironmentRegistry to
    // the EnvironmentSource interface. PairingCodeManager and EnvironmentAccounts
    // consume EnvironmentSource (via EnvironmentAccounts) instead of the registry
    // directly.
    single<EnvironmentSource> { RegistryEnvironmentSource(get()) }
    // EnvironmentAccounts is a singleton, so PairingCodeManager and AriOSAccountManagerImpl hold
    // the same instance.
    single<EnvironmentAccounts> { EnvironmentAccounts(accountManager = get(), source = get()) }
    single<PairingCodeManager> {
        PairingCodeManager(supabaseManager = get(), environmentAccounts = get())
    }

    /**
     * The session/token/lock service.
     */
    single<AriOSAccountManager> {
        // androidContext() needs a context registered when Koin starts; without one, resolving
        // this binding throws.
        AriOSAccountManagerImpl(
            appContext = androidContext(),
            dispatchers = get(),
            environmentAccounts = get()
        )
    }

    viewModel { InternetViewModel(networkManager = get()) }

    /** Connectivity system services */
    single<android.net.ConnectivityManager> { androidContext().getSystemService(Context.CONNECTIVITY_SERVICE) as android.net.ConnectivityManager }
    single<android.net.wifi.WifiManager> { androidContext().getSystemService(Context.WIFI_SERVICE) as android.net.wifi.WifiManager }

    viewModel { BatteryViewModel(batteryMonitor = BatteryMonitor(androidContext())) }
    // getSystemService may return null, and the safe call then passes a null adapter.
    viewModel { BluetoothViewModel(appContext = androidContext(), bluetoothAdapter = androidContext().getSystemService(android.bluetooth.BluetoothManager::class.java)?.adapter) }
    // appContext resolves the Context registered with Koin, and the other two arguments resolve
    // the WifiManager and ConnectivityManager singletons declared above.
    viewModel { NetworkViewModel(appContext = get(), wifiManager = get(), connectivityManager = get()) }
    viewModel { TimeViewModel(appContext = get()) }
    // Builds on the four status view models by resolving their definitions through get().
    viewModel { SystemStatusViewModel(batteryViewModel = get(), timeViewModel = get(), networkViewModel = get(), bluetoothViewModel = get()) }
}
