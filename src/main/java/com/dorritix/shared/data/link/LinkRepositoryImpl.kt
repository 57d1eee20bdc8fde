@file:Suppress("INVISIBLE_MEMBER", "INVISIBLE_REFERENCE")

package com.dorritix.shared.data.link

import com.diamondedge.logging.KmLogging
import com.diamondedge.logging.logging
import com.dorritix.common.DeviceType
import com.dorritix.coroutines.AppDispatchers
import com.dorritix.shared.analytics.AnalyticsBTEvent
import com.dorritix.shared.analytics.logBTEvent
import com.dorritix.shared.blebridge.DeviceScan
import com.dorritix.shared.blebridge.SERVICE_UUID
import com.dorritix.shared.blebridge.link.Link
import com.dorritix.shared.data.encryption.CompanionEncryption
import com.dorritix.shared.data.encryption.SharedEncryption
import com.dorritix.shared.domain.link.ARDeviceConnectionError
import com.dorritix.shared.domain.link.DeviceRename
import com.dorritix.shared.domain.link.LinkRepository
import com.dorritix.shared.domain.model.DorriTixAdvertisement
import com.dorritix.shared.domain.model.errors.Either
import com.dorritix.shared.domain.model.isSameDeviceAs
import com.dorritix.shared.utils.Resource
import com.juul.kable.Advertisement
import dev.gitlive.firebase.Firebase
import kotlin.time.Duration.Companion.seconds
import kotlin.time.TimeSource
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Job
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import kotlinx.coroutines.withTimeoutOrNull
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.MutableSharedFlow
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.asSharedFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.collectLatest
import kotlinx.coroutines.flow.flow
import kotlinx.coroutines.flow.flowOn
import kotlinx.coroutines.flow.merge
import kotlinx.coroutines.flow.onCompletion
import kotlinx.coroutines.flow.onStart
import kotlinx.coroutines.flow.update
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock
import kotlinx.datetime.Clock
import org.koin.core.component.KoinComponent

/**
 * Implements [LinkRepository], keeping track of the live links to devices and the currently active one.
 */
class LinkRepositoryImpl(
    private val dispatchers: AppDispatchers,
) : LinkRepository, KoinComponent {
    companion object {
        internal val log = logging()
    }

    private val _isSearching = MutableStateFlow(false)

    internal val _advertisements = MutableStateFlow(emptySet<DorriTixAdvertisement>())

    internal val almerAdvertisementRegister = AlmerAdvertisementRegister()

    private val _link = MutableStateFlow<CacheableLink?>(null)
    override val link = _link.asStateFlow()

    private val _links = MutableStateFlow<Map<String, CacheableLink>>(emptyMap())
    override val links = _links.asStateFlow()
    private val linkWatcherJobs = mutableMapOf<String, Job>()
    private val linkJobsMutex = Mutex()

    private val deviceScan: DeviceScan = DeviceScan()

    // Shared coroutine scope for repository-wide operations (search, link watching)
    private val dispatcher = dispatchers.IO
    private val scope: CoroutineScope = CoroutineScope(dispatcher)

    init {
        scope.launch {
            _isSearching.collectLatest {
                handleSearching(it)
            }
        }
    }

    /**
     * Map of BLE service UUIDs to the corresponding [DeviceType].
     * Derived from [DeviceType.entries] so new devices are automatically included.
     */
    internal val serviceUuidsToDeviceType = DeviceType.entries.associateBy { it.SERVICE_UUID }

    private val _renames = MutableSharedFlow<DeviceRename>(extraBufferCapacity = 8)
    override val renames = _renames.asSharedFlow()

    // More gracefully handling timeouts when trying to connect to the glasses
    private suspend fun selectDevice(advertisement: DorriTixAdvertisement, linkScope: CoroutineScope) = withTimeoutOrNull(30.seconds) {
        selectDeviceInScope(linkScope, advertisement)
    } ?: Either.Failure(ARDeviceConnectionError.TimedOut)

    /**
     * Tries to connect to glasses to start companion flow.
     *
     * @param advertisement advertisement of the device to connect
     *
     * In case of failure emits different types of Resource.Error:
     * - the error of the device selection, TimedOut if it took too long,
     * - BTError if reading the canConnect flag timed out,
     * - AlreadyConnected if someone else is already connected to the glasses,
     * - TimedOut if waiting for wifi timed out.
     *
     * In case of success emits the service data of the advertisement,
     * or the existing link key if the device is already connected.
     */
    override fun connect(advertisement: DorriTixAdvertisement): Flow<Resource<String, ARDeviceConnectionError>> = flow {
        // Each connect call gets its own scope for the observers launched on success, separate
        // from the repository-wide scope.
        val linkScope = CoroutineScope(dispatcher)
        if (KmLogging.isLoggingDebug) log.debugApi(log.tagName, "Repository Connect ${advertisement.name}")

        /** if already linked
         *  - then re-use the link
         */
        resolveLinkKey(advertisement.name)?.let { existingKey ->
            if (KmLogging.isLoggingDebug) log.debugApi(
                log.tagName,
                "Already connected to ${advertisement.name} as '$existingKey', reusing that link"
            )
            // A device that already has a live link is only made active again; no new selection,
            // canConnect check or wifi wait happens, and the emitted value is the existing map key
            // rather than the service data.
            setActiveLink(existingKey)
            emit(Resource.Success(existingKey))
            return@flow
        }


        /** analytics */
        val startTimestamp = Clock.System.now()

        /** get most recent advertisement from register in case a duplicate is found */
        val adv = almerAdvertisementRegister.get(advertisement.serviceData) ?: advertisement

        emit(Resource.Loading(""))
        when (val result = selectDevice(adv, linkScope)) {
            is Either.Failure -> {
                if (KmLogging.isLoggingDebug) log.debugApi(log.tagName, "Failed to connect to glasses because of ${result.value}")
                emit(Resource.Error(result.value))
            }

            is Either.Success -> {
                val potentialLink = result.value
                if (KmLogging.isLoggingDebug) log.debugApi(log.tagName, "Got potential link")

                /** canConnect check */
                val canConnectTimestamp = Clock.System.now()
                // A null result here means the 5-second limit ran out, which the when below maps
                // to BTError, separate from an explicit false.
                val canConnectOrNot = withTimeoutOrNull(5.seconds) {
                    awaitCanConnect(potentialLink)
                }
                if (KmLogging.isLoggingDebug) log.debugApi(
                    log.tagName,
                    "Reading canConnect $canConnectOrNot took ${Clock.System.now() - canConnectTimestamp}"
                )

                when (canConnectOrNot) {
                    false -> {
                        if (KmLogging.isLoggingDebug) log.debugApi(log.tagName, "Someone else is already connected to the glasses")
                        // Only disconnect the potential link — the active link is still in use
                        potentialLink.disconnect()
                        emit(Resource.Error(ARDeviceConnectionError.AlreadyConnected))
                    }

                    true -> {
                        val link = CacheableLink(potentialLink, dispatchers)

                        // The map is keyed by the name from the caller's advertisement, not from
                        // the register lookup, so later calls resolve it through resolveLinkKey.
                        _links.update { it + (advertisement.name to link) }
                        // The new link becomes active before the wifi wait, so observers of link
                        // see it even if wifi later times out.
                        _link.value = link
                        startLinkWatcher(advertisement.name, link)
                        if (KmLogging.isLoggingDebug) log.debugApi(
                            log.tagName,
                            "Connected to ${advertisement.name}, total links: ${_links.value.size}"
                        )
                        link.listen()
                        val wifiTimestampStart = TimeSource.Monotonic.markNow()
                        // On timeout the link stays in links and link and its watcher keeps
                        // running; only the underlying connection is closed here.
                        withTimeoutOrNull(30.seconds) {
                            awaitWifi(link)
                        } ?: run {
                            if (KmLogging.isLoggingDebug) log.debugApi(
                                log.tagName,
                                "Timed out waiting for wifi, disconnecting potential link only"
                            )
                            emit(Resource.Error(ARDeviceConnectionError.TimedOut))
                            // Only disconnect the potential link
                            potentialLink.disconnect()
                            return@flow
                        }
                        val wifiWaiting = wifiTimestampStart.elapsedNow()
                        val overallTimeOfConnecting = Clock.System.now() - startTimestamp

                        if (KmLogging.isLoggingDebug) log.debugApi(log.tagName, "Wifi waiting took $wifiWaiting")
                        if (KmLogging.isLoggingDebug) log.debugApi(log.tagName, "Whole connecting flow took $overallTimeOfConnecting")

                        logBTEvent(
                            crashlytics = Firebase,
                            AnalyticsBTEvent.WifiWaiting,
                            wifiWaiting,
                        )
                        logBTEvent(
                            crashlytics = Firebase,
                            AnalyticsBTEvent.OverallConnection,
                            overallTimeOfConnecting,
                        )

                        // Launch coroutines in the link scope for the duration of the connection
                        linkScope.launch { observeLink(link) }
                        linkScope.launch { observeAdvertisement(advertisement, link) }

                        // A fresh connection reports the advertisement's service data, whereas the
                        // reuse path reports the link key.
                        emit(Resource.Success(advertisement.serviceData))
                    }

                    null -> {
                        if (KmLogging.isLoggingDebug) log.debugApi(
                            log.tagName,
                            "canConnect timed out, disconnecting potential link only"
                        )
                        potentialLink.disconnect()
                        emit(Resource.Error(ARDeviceConnectionError.BTError))
                    }
                }
            }
        }
    }.flowOn(dispatcher)

    /**
     * Live scan results and advertisements pushed into _advertisements are merged into one stream.
     */
    override fun search() = merge(deviceScan.scan().mapScanAdvertisements(), _advertisements)
        .mapSearchResults()
        .onStart {
            if (KmLogging.isLoggingDebug) log.debugApi(log.tagName, "Repository Search")
            // Setting this flag restarts handleSearching through collectLatest in init, which
            // cancels any earlier run.
            _isSearching.value = true
        }
        .onCompletion {
            _isSearching.value = false
            // When collection ends, one final result with every advertisement in the register is
            // emitted.
            emit(Resource.Success(almerAdvertisementRegister.getAll()))
        }

    /**
     * Disconnect only the currently active link.
     * Other devices in [links] remain active.
     */
    override suspend fun disconnect() = withContext(dispatcher) {
        // With no active link this returns at once and no other link is touched.
        val active = _link.value ?: return@withContext
        val activeName = active.name.value
        if (KmLogging.isLoggingDebug) log.debugApi(log.tagName, "Disconnecting active device: $activeName")
        active.disconnect()
        // Removal uses the link's current name, which may not match its map key; if it does not,
        // the guard in removeLink finds nothing and skips.
        removeLink(activeName)
    }

    /**
     * Resolve the [_links] map key that owns the connection [deviceName] refers to.
     *
     * The map is keyed by the advertised name captured at connect time, which may differ from the name
     * callers pass, so keys are matched by device equivalence (see [isSameDeviceAs]) instead of an exact lookup.
     */
    private fun resolveLinkKey(deviceName: String): String? =
        _links.value.keys.firstOrNull { it.isSameDeviceAs(deviceName) }

    override fun setActiveLink(deviceName: String?) {
        if (deviceName == null) { _link.value = null; return }
        // Resolve the owning map key before looking up the link, as callers may pass a name that differs from the key.
        val link = resolveLinkKey(deviceName)?.let { _links.value[it] }
        if (link != null) {
            if (KmLogging.isLoggingDebug) log.debugApi(log.tagName, "Switching active link to $deviceName")
            _link.value = link
        } else {
            if (KmLogging.isLoggingWarning) log.warnApi(log.tagName, "setActiveLink: no live connection for $deviceName", null)
        }
    }

    override suspend fun disconnectDevice(deviceName: String) = withContext(dispatcher) {
        // Resolve the owning map key (callers may pass a name which can differ from the
        // advertised key name).
        val key = resolveLinkKey(deviceName)
        val link = key?.let { _links.value[it] }
        // Both checks are needed because the map can change between resolving the key and reading
        // the link.
        if (key == null || link == null) {
            if (KmLogging.isLoggingWarning) log.warnApi(
                log.tagName,
                "disconnectDevice: no live connection matching '$deviceName', nothing to disconnect",
                null
            )
            return@withContext
        }
        if (KmLogging.isLoggingDebug) log.debugApi(log.tagName, "Disconnecting specific device: $deviceName (link key '$key')")
        link.disconnect()
        removeLink(key)
    }

    /**
     * Clean up a single device's resources. If it was the active link,
     * promote the next available link (or null).
     */
    internal suspend fun removeLink(deviceName: String) {
        // Idempotency guard: only proceed and log debug if we are actually removing something
        linkJobsMutex.withLock {
            // A second call for the same name, for example from a watcher and an explicit
            // disconnect, returns here so dispose and the encryption reset do not run twice.
            if (!linkWatcherJobs.containsKey(deviceName) && !_links.value.containsKey(
                    deviceName
                )
            ) {
                if (KmLogging.isLoggingDebug) log.debugApi(
                    log.tagName,
                    "removeLink('$deviceName') skipped — already removed"
                )
                return
            }
            linkWatcherJobs.remove(deviceName)?.cancel()
        }

        // Dispose the removed link's resources
        _links.value[deviceName]?.dispose()

        // The active link is captured before the update so it can be compared by reference once
        // the entry is gone.
        val wasActive = _link.value
        _links.update { it - deviceName }

        // Comparison is by identity: the active link is replaced only if this exact instance is no
        // longer in the map, so removing some other device leaves it active.
        if (wasActive != null && _links.value.values.none { it === wasActive }) {
            // The next active link is whichever comes first in the map, or null when the map is
            // empty.
            val nextLink = _links.value.values.firstOrNull()
            if (KmLogging.isLoggingDebug) log.debugApi(
                log.tagName,
                "Active link '$deviceName' removed, promoting ${nextLink?.name?.value ?: "none"}"
            )
            _link.value = nextLink
        }

        // Reset encryption when all links are gone
        if (_links.value.isEmpty()) {
            if (KmLogging.isLoggingDebug) log.debugApi(log.tagName, "All links gone, resetting encryption")
            // Encryption is shared by every link, so it is reset only after the last link is gone.
            SharedEncryption.reset()
        }
    }

    /**
     * Re-key a live link in [_links] from [oldName] to [newName], in place.
     *
     * The same [CacheableLink] is carried over — only the map key changes — so no disconnect/reconnect
     * is needed. The link watcher is cancelled and restarted under the new key, and the rename is
     * emitted on [renames]. [_link] is reference-equal so it is untouched. No-op if [oldName] has no live link.
     */
    override fun renameLink(oldName: String, newName: String) {
        // The lookup is by exact key with no isSameDeviceAs matching, so oldName must be the
        // stored key.
        val link = _links.value[oldName] ?: return
        if (KmLogging.isLoggingDebug) log.debugApi(log.tagName, "Re-keying link: '$oldName' -> '$newName'")
        // The re-key runs asynchronously; callers returning from renameLink may still see the old
        // key for a short time.
        scope.launch {
            // The old watcher is cancelled before the key changes, so it cannot act on a name that
            // no longer exists in the map.
            linkJobsMutex.withLock { linkWatcherJobs.remove(oldName)?.cancel() }
            _links.update { it - oldName + (newName to link) }
            startLinkWatcher(newName, link)
            // The shared flow buffers up to 8 renames, so emit suspends only when collectors fall
            // that far behind.
            _renames.emit(DeviceRename(oldName, newName))
        }
    }

    /**
     * Start a watcher for a single link, keyed by [deviceName].
     * If already watching [deviceName], cancels and restarts.
     */
    private fun startLinkWatcher(deviceName: String, link: CacheableLink) {
        // The mutex is held across cancel and store, so two watchers for one name cannot both stay
        // registered.
        scope.launch {
            linkJobsMutex.withLock {
                linkWatcherJobs[deviceName]?.cancel()
                // The watcher runs in the repository scope, not the link scope, so only a cancel
                // through linkWatcherJobs stops it.
                linkWatcherJobs[deviceName] = scope.launch { watchLink(link, deviceName) }
            }
        }
    }

    /**
     * Send AES key to glasses, with at most 5 attempts
     */
    internal suspend fun Link.sendEncryptionKey() {
        if (KmLogging.isLoggingDebug) log.debugApi(log.tagName, "Sending AES key")

        val aesKeyTimestamp = TimeSource.Monotonic.markNow()
        var counter = 0
        // One key is generated and every retry sends that same key.
        val aesKey = CompanionEncryption.generateAndSetAESKey()
        var sendResult = sendAESKey(aesKey)

        while (sendResult is Either.Failure) {
            counter += 1
            if (KmLogging.isLoggingError) log.errorApi(log.tagName, "Attempt $counter to send AES key failed: ${sendResult.value}", null)
            // Counting failures, this gives at most 5 sends: the first one plus 4 retries. After
            // the last failure the method returns without any signal to the caller.
            if (counter >= 5) break
            sendResult = sendAESKey(aesKey)
        }

        if (sendResult is Either.Success) {
            if (KmLogging.isLoggingDebug) log.debugApi(log.tagName, "Successfully sent AES key")
        }
        val aesKeyTime = aesKeyTimestamp.elapsedNow()
        if (KmLogging.isLoggingDebug) log.debugApi(log.tagName, "Sending AES key took $aesKeyTime")
    }

    // The steps of searching and connecting, each in its own file.
    private suspend fun handleSearching(active: Boolean) = AdvertisementPoller(this).poll(active)
    private fun Flow<Advertisement>.mapScanAdvertisements() = SearchMapNotNullFlow(this, this@LinkRepositoryImpl)
    private fun Flow<Set<DorriTixAdvertisement>>.mapSearchResults() = SearchMappedFlow(this, this@LinkRepositoryImpl)
    private suspend fun selectDeviceInScope(linkScope: CoroutineScope, advertisement: DorriTixAdvertisement) =
        scope.connectToLink(linkScope, advertisement)
    private suspend fun awaitCanConnect(link: Link) = ConnectabilityCheck(link).check()
    private suspend fun awaitWifi(link: CacheableLink) = WaitForWifi(link)()
    private suspend fun observeLink(link: CacheableLink) = LinkConnectSetup(link, this).run()
    private suspend fun observeAdvertisement(advertisement: DorriTixAdvertisement, link: CacheableLink) =
        LinkRenameTask(advertisement, link, this).run()
    private suspend fun watchLink(link: CacheableLink, deviceName: String) = watchLinkState(this, link, deviceName)
}
