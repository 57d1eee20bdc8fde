// The module that Koin's KSP processor makes from the @Single and @KoinViewModel classes, written
// by hand (README: the Maven build runs no KSP). One definition per annotated class, each bound
// to the interface its callers ask for; constructor parameters with defaults keep them.
package org.koin.ksp.generated

import com.sylera.account.featuregate.data.EntitlementCatalogRepository
import com.sylera.account.service.account.AccountAuthenticator
import com.sylera.account.service.account.DeviceAccountAuth0Client
import com.sylera.account.service.account.DeviceAccountProvisioner
import com.sylera.account.service.account.UserAccountWriter
import com.sylera.account.service.account.UserLogoutManager
import com.sylera.account.service.companion.CompanionViewModel
import com.sylera.account.service.environment.EnvironmentRegistry
import com.sylera.account.service.environment.EnvironmentSwapCoordinator
import com.sylera.account.service.internet.InternetViewModel
import com.sylera.account.service.login.LoginViewModel
import com.sylera.account.service.login.companion.LoginCoordinator
import com.sylera.account.service.login.companion.connectivity.DefaultGetConnectedLauncher
import com.sylera.account.service.login.companion.connectivity.GetConnectedLauncher
import com.sylera.account.service.login.companion.ui.ConfirmLauncher
import com.sylera.account.service.login.companion.ui.LoginConfirmActivityLauncher
import com.sylera.account.service.logout.LogoutViewModel
import com.sylera.account.service.provisioning.ProvisioningViewModel
import com.sylera.account.service.token.TokenRefreshLocks
import com.sylera.account.service.token.TokenRefreshScheduler
import org.koin.core.module.Module
import org.koin.core.module.dsl.viewModel
import org.koin.core.qualifier.qualifier
import org.koin.dsl.bind
import org.koin.dsl.module

/**
 * single definitions yield one instance per Koin application, built on first request, while
 * viewModel definitions yield one per ViewModel owner. Each get() is resolved by the type of the
 * constructor parameter in its position, so adding or reordering constructor parameters means
 * changing the get() calls to match.
 */
val defaultModule: Module = module {
    single { EntitlementCatalogRepository(get(), get()) }
    single { AccountAuthenticator(get()) }
    single {
        DeviceAccountProvisioner(
            context = get(),
            auth0Client = get(),
            deviceAccountAuth0Client = get(qualifier<DeviceAccountAuth0Client>()),
            authenticator = get(),
            dispatchers = get(),
            environmentAccounts = get(),
        )
    }
    single { UserAccountWriter(get(), get(), get(), get()) }
    single { UserLogoutManager(get(), get()) }
    single { EnvironmentRegistry(get()) }
    single { EnvironmentSwapCoordinator(get(), get(), get()) }
    // As a single, this one instance of locks is shared by every class that asks for it.
    single { TokenRefreshLocks() }
    single { TokenRefreshScheduler(get(), get()) }
    single { LoginCoordinator(get(), get(), get(), get(), get(), get(), get(), get()) }
    // bind registers the same instance under GetConnectedLauncher too, so callers that ask for the
    // interface get this launcher.
    single { DefaultGetConnectedLauncher(get()) } bind GetConnectedLauncher::class
    // Callers that ask for ConfirmLauncher get this one LoginConfirmActivityLauncher instance.
    single { LoginConfirmActivityLauncher(get()) } bind ConfirmLauncher::class
    // Each ViewModel owner that asks for LoginViewModel gets its own instance, which lives as long
    // as that owner's ViewModel store.
    viewModel { LoginViewModel(get(), get(), get(), get(), get(), get(), get(), get()) }
    viewModel { LogoutViewModel(get()) }
    viewModel { InternetViewModel(get()) }
    viewModel { ProvisioningViewModel(get(), get(), get(), get()) }
    viewModel { CompanionViewModel(get()) }
}
