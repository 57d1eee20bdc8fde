/*
 * Turns the login coordinator's companion-connection flow into a view state that screens can
 * collect. Each emitted Boolean becomes a new CompanionViewState; nothing else feeds it.
 */
package com.sylera.account.service.companion

import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import com.sylera.account.service.login.companion.LoginCoordinator
import kotlinx.coroutines.flow.SharingStarted
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.map
import kotlinx.coroutines.flow.stateIn
import org.koin.android.annotation.KoinViewModel
import org.koin.core.annotation.Provided

@KoinViewModel
class CompanionViewModel(
    @Provided coordinator: LoginCoordinator,
) : ViewModel() {

    /**
     * Eager sharing starts collecting as soon as the view model exists, so the state holds the
     * latest value before any screen subscribes; until the first emission it reports disconnected.
     */
    val state: StateFlow<CompanionViewState> = coordinator
        .isCompanionConnected
        .map { connected ->
            CompanionViewState(isConnected = connected)
        }.stateIn(
            scope = viewModelScope,
            started = SharingStarted.Eagerly,
            initialValue = CompanionViewState()
        )
}
