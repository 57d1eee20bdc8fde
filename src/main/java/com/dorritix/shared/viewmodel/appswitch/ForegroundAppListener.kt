/*
 * Keeps the current and previous foreground app of whichever link the repository exposes, and
 * flags when a requested app switch produced a different app. Links and their app emissions are
 * collected on a default-dispatcher scope and folded into one state flow through updateState.
 * onAppSwitch arms a one-shot trigger, the next app emission turns it into notifyAboutAppSwitch,
 * and onAppSwitchNotified clears that flag.
 */
package com.dorritix.shared.viewmodel.appswitch

import com.diamondedge.logging.KmLogging
import com.diamondedge.logging.logging
import com.dorritix.coroutines.AppDispatchers
import com.dorritix.shared.data.link.CacheableLink
import com.dorritix.shared.domain.appswitch.AppInfo
import com.dorritix.shared.domain.appswitch.toApplication
import com.dorritix.shared.domain.link.LinkRepository
import com.dorritix.shared.utils.CStateFlow
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.collectLatest
import kotlinx.coroutines.flow.update
import kotlinx.coroutines.launch

/**
 *  Tracks the foreground app reported by the current link and whether an app switch should be notified.
 */
class ForegroundAppListener (
    repository: LinkRepository,
    appDispatchers: AppDispatchers
) {
    private val _state: MutableStateFlow<ForegroundAppScreenState> = MutableStateFlow(ForegroundAppScreenState())
    val state: CStateFlow<ForegroundAppScreenState> = CStateFlow(_state)

    private val scope = CoroutineScope(appDispatchers.default)

    init {

        // Update state based on current link.
        scope.launch {
            // collectLatest cancels the previous link's app collection when a new link or null
            // arrives, so only the newest link feeds the state.
            repository.link.collectLatest { potentialLink ->
                if (potentialLink == null) {
                    // No link resets the whole state, dropping any armed trigger or pending
                    // notification.
                    updateState { ForegroundAppScreenState() }
                } else {
                    potentialLink.observeCurrentApp()
                }
            }
        }
    }

    /**
     * Utility to collect the current foreground app from this link.
     */
    private suspend fun CacheableLink.observeCurrentApp() {
        currentForegroundApp.collectLatest { appInfo: AppInfo? ->
            log.debug {
                "Current foreground app is $appInfo"
            }
            updateState { screenState ->
                val application = appInfo?.toApplication()
                val applicationChanged = screenState.currentApp != application
                // Every emission clears the trigger, and notify is set only when the trigger was
                // armed and the app differs. For example, with current A, onAppSwitch and then B
                // gives previous A, current B and notify true, while A again gives notify false.
                screenState.copy(
                    currentApp = application,
                    previousApp = screenState.currentApp,
                    appSwitchTriggered = false,
                    notifyAboutAppSwitch = applicationChanged && screenState.appSwitchTriggered
                )
            }
        }
    }

    fun onAppSwitch() {
        updateState { s -> s.copy(appSwitchTriggered = true) }
    }

    fun onAppSwitchNotified() {
        updateState { s -> s.copy(notifyAboutAppSwitch =  false) }
    }

    /**
     * Utility to update the internal flow.
     */
    private fun updateState(reducer: (ForegroundAppScreenState) -> ForegroundAppScreenState) {
        // update retries the reducer if the state changed concurrently, so reducers must have no
        // side effects.
        _state.update { s -> reducer(s) }
    }

    /**
     *  Shared logger.
     */
    companion object {
        private val log = logging()
    }
}
