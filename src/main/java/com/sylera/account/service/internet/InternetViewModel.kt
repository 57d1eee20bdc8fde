package com.sylera.account.service.internet

import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import com.dorritix.networking.NetworkManager
import kotlin.time.Duration.Companion.seconds
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.SharingStarted
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.combine
import kotlinx.coroutines.flow.flow
import kotlinx.coroutines.flow.stateIn
import org.koin.android.annotation.KoinViewModel
import org.koin.core.annotation.Provided

@KoinViewModel
class InternetViewModel(@Provided networkManager: NetworkManager) : ViewModel() {

    // Becomes true two seconds after the view model is created
    private val isGracePeriodOver = flow<Boolean> {
        // For the first two seconds, a network without internet still shows as connected, since
        // the internet check may not have settled yet.
        delay(2.seconds)
        emit(true)
    }.stateIn(viewModelScope, SharingStarted.Eagerly, false)

    /**
     * Starts as Connected so no error flashes before the first combined value. Upstream collection
     * stops five seconds after the last subscriber leaves, so a brief resubscribe keeps the last
     * value.
     */
    val state: StateFlow<InternetUiState> = combine(
        networkManager.isConnectedToInternet,
        networkManager.isConnectedToNetwork,
        isGracePeriodOver
    ) { hasInternet, hasNetwork, gracePeriodOver ->
        when {
            // Within the grace period, a network connection counts as connected.
            !gracePeriodOver && hasNetwork -> InternetUiState.Connected

            // 1. Connected: both network and internet are available.
            hasInternet && hasNetwork -> InternetUiState.Connected

            // 2. No network connection.
            !hasNetwork -> InternetUiState.NoNetwork

            // 3. Network is up, but there is no internet.
            else -> InternetUiState.NoInternet
        }
    }.stateIn(
        scope = viewModelScope,
        started = SharingStarted.WhileSubscribed(5000),
        initialValue = InternetUiState.Connected
    )
}
