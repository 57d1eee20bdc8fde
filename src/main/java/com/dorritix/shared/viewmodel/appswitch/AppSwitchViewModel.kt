/*
 * Drives the app-switch screen state from two streams: the linked device and the foreground app.
 * When a link appears, the screen shows that device's cached apps, or a loading state if there are
 * none. It then watches the link's app checksum and re-reads the app list only when the checksum
 * is nonzero and differs from the cached one, storing the new list with its checksum. Foreground
 * changes only patch the current app into an already loaded state. launchApp asks the current link
 * to start an app and logs the outcome.
 */
package com.dorritix.shared.viewmodel.appswitch

import com.dorritix.shared.domain.model.errors.onFailure
import com.dorritix.shared.domain.model.errors.onSuccess

import com.diamondedge.logging.KmLogging
import com.diamondedge.logging.logging
import com.dorritix.shared.data.appswitch.AppListCache
import com.dorritix.shared.domain.appswitch.AppInfo
import com.dorritix.shared.domain.appswitch.toApplication
import com.dorritix.shared.domain.link.LinkRepository
import com.dorritix.shared.viewmodel.KmpViewModel
import com.dorritix.shared.viewmodel.appswitch.AppSwitchScreenState.Loaded
import com.dorritix.shared.viewmodel.appswitch.AppSwitchScreenState.NotConnected
import kotlinx.coroutines.launch
import kotlinx.coroutines.flow.collectLatest
import kotlinx.coroutines.flow.onEach

class AppSwitchViewModel(
    private val repository: LinkRepository,
    private val foregroundAppListener: ForegroundAppListener,
    private val appListCache: AppListCache,
) : KmpViewModel<AppSwitchScreenState>(AppSwitchScreenState.NotConnected) {

    init {
        viewModelScope.launch {
            // A child coroutine is needed because collect on this flow does not return, so without
            // it the link collection below would never start.
            launch {
                foregroundAppListener.state.collect { foregroundApp ->
                    log.d {
                        "Foreground app changed: " +
                                "name='${foregroundApp.currentApp?.name}' pkg='${foregroundApp.currentApp?.packageName}'"
                    }

                    // Update the current app in an already-loaded state without
                    // re-reading the whole app list
                    updateState {
                        // Only a Loaded state carries a current app; Loading, Failed and
                        // NotConnected are left as they are.
                        when (this) {
                            is Loaded -> copy(currentApp = foregroundApp.currentApp)
                            else -> this
                        }
                    }
                }
            }

            // collectLatest cancels the previous link's checksum collection when the link changes,
            // so an older device's checksum cannot start a fetch.
            repository.link.collectLatest { link ->
                log.d { "Link changed" }
                if (link == null) {
                    currentState = NotConnected
                    return@collectLatest
                }

                val deviceName = link.name.value
                // This is read once for each link emission, and every later checksum comparison
                // for this link uses this snapshot.
                val cachedApps = appListCache.get(deviceName)

                // Show the cached apps straight away when a cache exists; otherwise show loading
                currentState =
                    if (cachedApps != null) {
                        log.d { "Showing ${cachedApps.apps.size} cached apps for $deviceName" }
                        loadedState(cachedApps.apps)
                    } else {
                        AppSwitchScreenState.Loading
                    }

                link.appSwitchAppsChecksum
                    .onEach { checksum ->
                        log.d { "Checksum of App Switch apps changed to $checksum" }
                    }
                    .collectLatest { checksum ->
                        if (checksum == null || checksum == 0) {
                            // A null or zero checksum starts no read, so the cached list or
                            // Loading stays on screen.
                            return@collectLatest
                        }

                        // Cache already matches the installed apps, so skip the re-read
                        if (cachedApps != null && cachedApps.checksum == checksum) {
                            // For example, if the cached checksum is 42 and the link emits 42,
                            // nothing is read; if it emits 57, the list is fetched.
                            log.d { "Cached apps for $deviceName are current; skipping the read" }
                            return@collectLatest
                        }

                        // Loading is shown only when there is no cache, so a cached list stays
                        // visible while it refreshes; the name and checksum make a successful
                        // result get cached.
                        fetchAvailableApps(
                            deviceName = deviceName,
                            checksum = checksum,
                            showLoading = cachedApps == null,
                        )
                    }
            }
        }
    }

    fun launchApp(packageName: String) {
        viewModelScope.launch {
            // A link must be present; otherwise the !! throws inside this coroutine.
            repository.link.value!!.launchApp(packageName)
                .onFailure {
                    log.e { "Failed to launch app $it" }
                }
                .onSuccess {
                    log.d { "Successfully launched app" }
                }
        }
    }

    /**
     * Apps are sorted by name before mapping, and the current app is read from the listener's
     * latest value, so a new Loaded state is correct without waiting for another foreground
     * emission.
     */
    private fun loadedState(appInfos: List<AppInfo>): Loaded = Loaded(
        results = appInfos
            .sortedBy { appInfo -> appInfo.name }
            .map { it.toApplication() },
        currentApp = foregroundAppListener.state.value.currentApp,
    )

    /**
     * When called with its defaults, this shows Loading and caches nothing, because the cache
     * write needs both a device name and a checksum.
     */
    suspend fun fetchAvailableApps(
        deviceName: String? = null,
        checksum: Int? = null,
        showLoading: Boolean = true,
    ) {
        val link = repository.link.value
        if (link == null) {
            log.w { "Link is null, not getting any apps" }
            currentState = NotConnected
            return
        }

        if (showLoading) {
            currentState = AppSwitchScreenState.Loading
        }
        // A failure replaces any cached list on screen with Failed.
        link.getAvailableApps()
            .onFailure { error ->
                currentState = AppSwitchScreenState.Failed(error)
                log.e { "Failed to get installed apps because of $error" }
            }
            .onSuccess { apps ->
                log.d { "Received apps ${apps.size}: $apps" }
                val currentForMatch = foregroundAppListener.state.value.currentApp
                log.d {
                    "Current foreground for matching: " +
                            "name='${currentForMatch?.name}' pkg='${currentForMatch?.packageName}'"
                }
                currentState = loadedState(apps)
                if (deviceName != null && checksum != null) {
                    appListCache.put(deviceName, checksum, apps)
                }
            }
    }

    private companion object {
        val log = logging()
    }
}
