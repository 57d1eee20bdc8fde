/*
 * Registers Android-side singletons in Koin: one CIO-backed HTTP client, plus Firebase,
 * connectivity and Wi-Fi Direct helpers built from the Android context. The extension adds a
 * view-model definition that pulls its dependencies from the same graph, so LinkRepository and
 * AppDispatchers must be registered by another loaded module.
 */
package com.dorritix.shared.di

import com.dorritix.coroutines.AppDispatchers
import com.dorritix.shared.ConnectivityStateHolder
import com.dorritix.shared.WiFiDirect
import com.dorritix.shared.domain.link.LinkRepository
import com.dorritix.shared.screenshare.ui.AndroidScrcpyScreenViewModel
import io.ktor.client.HttpClient
import io.ktor.client.engine.cio.CIO
import org.koin.android.ext.koin.androidContext
import org.koin.core.module.Module
import org.koin.dsl.binds
import org.koin.dsl.module
import org.koin.androidx.viewmodel.dsl.viewModel
import org.publicvalue.multiplatform.oidc.appsupport.AndroidCodeAuthFlowFactory
import org.publicvalue.multiplatform.oidc.appsupport.CodeAuthFlowFactory

val platformModule = module {
    single<HttpClient> {
        HttpClient(CIO)
    }
    single<FirebaseInitializer> {
        // androidContext() throws unless Koin was started with an Android context.
        FirebaseInitializer(androidContext())
    }
    single<ConnectivityStateHolder> {
        ConnectivityStateHolder(
            androidContext()
        )
    }
    single<WiFiDirect> {
        WiFiDirect(
            context = androidContext()
        )
    }
    single<AndroidCodeAuthFlowFactory> {
        // binds exposes this one instance under both types, so get<CodeAuthFlowFactory>() returns
        // it.
        AndroidCodeAuthFlowFactory()
    }.binds(arrayOf(CodeAuthFlowFactory::class, AndroidCodeAuthFlowFactory::class))
}

fun Module.platformViewModelsModule() {
    // Koin creates one instance per ViewModelStoreOwner rather than a singleton.
    viewModel<AndroidScrcpyScreenViewModel> {
        AndroidScrcpyScreenViewModel(
            get<WiFiDirect>(),
            linkRepository = get<LinkRepository>(),
            connectivityStateHolder = get<ConnectivityStateHolder>(),
            appDispatchers = get<AppDispatchers>()
        )
    }
}
