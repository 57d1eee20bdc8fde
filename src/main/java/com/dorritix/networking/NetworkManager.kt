package com.dorritix.networking

import android.content.Context
import android.net.ConnectivityManager
import android.net.Network
import android.net.NetworkCapabilities
import android.net.NetworkRequest
import com.dorritix.common.runCatchingCooperatively
import com.diamondedge.logging.logging
import io.ktor.client.HttpClient
import io.ktor.client.request.get
import java.io.Closeable
import kotlin.coroutines.resume
import kotlin.time.Duration
import kotlin.time.Duration.Companion.seconds
import kotlin.time.measureTime
import kotlinx.coroutines.CoroutineDispatcher
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.async
import kotlinx.coroutines.cancel
import kotlinx.coroutines.coroutineScope
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import kotlinx.coroutines.suspendCancellableCoroutine
import kotlinx.coroutines.withContext
import kotlinx.coroutines.withTimeoutOrNull
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.SharingStarted
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.collectLatest
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.flow.map
import kotlinx.coroutines.flow.stateIn
import kotlinx.coroutines.selects.select
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock

/**
 * Manages network connectivity.
 *
 * This class provides real-time information about the device's connection state
 * (both network availability and actual internet reachability) and includes
 * functions to wait for connectivity when needed.
 */
@Suppress("detekt:TooManyFunctions")
public class NetworkManager(
    private val context: Context,
    private val httpClient: HttpClient,
    private val dispatcher: CoroutineDispatcher = Dispatchers.IO
) : Closeable {
    companion object {
        /**
         * Default time window allowed for any internet waiter.
         */
        private val INTERNET_WAIT_TIMEOUT = 20.seconds

        /**
         * Interval between fallback HTTP probe retries.
         */
        private val INTERNET_PROBE_RETRY_DELAY = 1.seconds

        private val log = logging()
    }

    private val connectivityManager =
        context.getSystemService(Context.CONNECTIVITY_SERVICE) as ConnectivityManager

    private val _isConnectedToInternet = MutableStateFlow(false)

    /**
     * A [StateFlow] that emits whether the system believes it's connected to the internet.
     *
     * This is based on:
     * 1. The Android `NET_CAPABILITY_VALIDATED` flag (when available via [awaitValidatedNetwork])
     * 2. The result of ping tests against known reliable servers (via [anyUrlReachable])
     *
     * Changes in connectivity are automatically detected and emitted through this flow.
     */
    public val isConnectedToInternet: StateFlow<Boolean> = _isConnectedToInternet.asStateFlow()

    private val scope = CoroutineScope(dispatcher)

    private val pingMutex = Mutex()
    /**
     * Duration is the measured round trip of the successful request, logged for diagnostics.
     */
    private data class PingResult(val url: String, val duration: Duration)

    /** Caches only successful ping. */
    private val lastSuccessfulPing = MutableStateFlow<PingResult?>(null)

    private val allPingUrls = PingUrl.entries.toList()

    /**
     * Seeded with the network active at construction so the flows start correct before the first
     * callback arrives.
     */
    private val currentNetwork = MutableStateFlow(connectivityManager.activeNetwork)

    /**
     * Emits true whenever any network is available.
     *
     * This doesn't indicate that the internet is usable (see [isConnectedToInternet]
     * and [isInternetUsable]), only that there is a physical connection to some
     * network (Wi-Fi, possibly with no upstream, or cellular). Network availability
     * without internet usually means there is either no Wi-Fi or a Wi-Fi connection
     * with no upstream.
     */
    @Suppress("unused")
    public val isConnectedToNetwork: StateFlow<Boolean> = currentNetwork
        .map { it != null }
        .stateIn(scope, started = SharingStarted.Eagerly, initialValue = currentNetwork.value != null)

    private val connectivityManagerCallback = object : ConnectivityManager.NetworkCallback() {
        override fun onAvailable(network: Network) {
            super.onAvailable(network)
            log.debug { "Network available $network" }
            currentNetwork.value = network
        }

        override fun onLost(network: Network) {
            super.onLost(network)
            log.debug { "Lost network $network" }
            // Only the tracked default network clears state; losing some other network leaves the
            // current one and its internet flag untouched.
            if (network == currentNetwork.value) {
                currentNetwork.value = null
                _isConnectedToInternet.value = false
            }
        }
    }

    init {
        connectivityManager.registerDefaultNetworkCallback(connectivityManagerCallback)
        scope.launch {
            // collectLatest cancels a check still running when the default network changes, so a
            // stale result for an old network is never written.
            currentNetwork.collectLatest { network ->
                if (network != null) {
                    _isConnectedToInternet.value = isInternetUsable()
                } else {
                    _isConnectedToInternet.value = false
                }
            }
        }
    }

    /**
     * Waits until the device has internet connectivity.
     *
     * This is a suspending function that will not return until the device reports
     * that it is connected to the internet (based on [isConnectedToInternet]).
     */
    public suspend fun waitForInternet() {
        isConnectedToInternet.first { it }
    }

    /**
     * Checks for usable internet within [timeout] and returns `true` without waiting
     * longer than that.
     *
     */
    public suspend fun isInternetUsable(timeout: Duration = INTERNET_WAIT_TIMEOUT): Boolean {
        // Null from the timeout maps to false, so with the 20 second default a caller waits at
        // most about 20 seconds for an answer.
        val result = withTimeoutOrNull(timeout) {
            log.debug { "Checking for usable internet (timeout $timeout)" }
            coroutineScope {
                // The OS validation signal and the HTTP probe race each other; whichever finishes
                // first counts as usable internet, and the loser is cancelled below so the
                // coroutineScope can return.
                val validated = async { awaitValidatedNetwork() }
                val probed = async {
                    // Keeps probing once per second until a ping succeeds; only the outer timeout
                    // ends this loop when nothing is reachable.
                    while (!anyUrlReachable()) delay(INTERNET_PROBE_RETRY_DELAY)
                }
                select<Unit> {
                    validated.onAwait { log.debug { "Network reported validated by the OS" } }
                    probed.onAwait { log.debug { "Reached internet via fallback probe" } }
                }
                validated.cancel()
                probed.cancel()
            }
            true
        } ?: false

        if (!result) {
            log.warn { "Internet not usable within $timeout" }
        }
        return result
    }

    private suspend fun awaitValidatedNetwork() {
        val request = NetworkRequest.Builder()
            .addCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET)
            .addCapability(NetworkCapabilities.NET_CAPABILITY_VALIDATED)
            .build()
        // Held outside the suspend block so the finally clause can unregister it; it stays null if
        // registration never ran, and nothing is unregistered then.
        var callback: ConnectivityManager.NetworkCallback? = null
        try {
            // The continuation only resumes when a network with both INTERNET and VALIDATED
            // appears; cancellation by the caller's select or timeout ends the wait instead, and
            // the finally block unregisters the callback in either case.
            suspendCancellableCoroutine<Unit> { continuation ->
                val networkCallback = object : ConnectivityManager.NetworkCallback() {
                    override fun onAvailable(network: Network) {
                        log.debug { "Validated network available: $network" }
                        // The system may report several validated networks; only the first one
                        // resumes, since resuming a finished continuation would throw.
                        if (continuation.isActive) continuation.resume(Unit)
                    }
                }
                callback = networkCallback
                connectivityManager.registerNetworkCallback(request, networkCallback)
            }
        } finally {
            callback?.let { connectivityManager.unregisterNetworkCallback(it) }
        }
    }

    /**
     * Pings a list of known reliable URLs to determine if the device has active internet connection.
     * This is more reliable than just checking network capabilities.
     *
     * If a ping succeeded before, only that URL is checked again; otherwise all URLs in
     * [allPingUrls] are pinged concurrently and true is returned if any respond successfully.
     *
     * @param timeout Timeout for each individual ping attempt
     * @return true if any URL is reachable and successfully pinged, false if all fail
     */
    private suspend fun anyUrlReachable(
        timeout: Duration = 3.seconds
    ): Boolean = pingMutex.withLock {
        withContext(dispatcher) {
            val pingResult = lastSuccessfulPing.value
            // With a cached success only that URL is retried; a failure stores null, so the next
            // call pings every URL again.
            if (pingResult != null) {
                // Check only the last successful ping
                lastSuccessfulPing.value = getResponseTime(pingResult.url, timeout)
            } else {
                // Each job writes its own success, so the first responder sets the cache and the
                // wait below returns early.
                val pingJobs = allPingUrls.map { url ->
                    launch {
                        getResponseTime(url.url, timeout)?.let {
                            lastSuccessfulPing.value = it
                        }
                    }
                }

                // Wait for the first successful ping or timeout
                withTimeoutOrNull(timeout) {
                    // If nothing succeeds within the timeout this yields null and the result falls
                    // through to false.
                    lastSuccessfulPing.first { it != null }
                }

                // Cancel remaining jobs
                pingJobs.forEach { it.cancel() }
            }
            if (lastSuccessfulPing.value == null) {
                log.warn { "None of the ping URLs are reachable" }
            }
            lastSuccessfulPing.value != null
        }
    }

    /**
     * Pings a single URL to check if it's reachable.
     *
     * @param urlString The URL to ping
     * @param timeout Timeout for the connection attempt
     * @return the URL and its response time if the URL responded with any status code, null if connection failed
     */
    private suspend fun getResponseTime(urlString: String, timeout: Duration): PingResult? =
        runCatchingCooperatively {
            // The per-ping timeout yields null rather than throwing, so a slow host counts as
            // unreachable, not as an error.
            withTimeoutOrNull(timeout) {
                val pingTime = measureTime {
                    // Any response (including 4xx/5xx status codes) indicates that the
                    // host/port can be reached.
                    httpClient.get(urlString)
                }
                log.debug { "Successfully pinged $urlString in $pingTime" }
                PingResult(urlString, pingTime)
            }
        }.onFailure { throwable ->
            log.warn(throwable) { "Pinging $urlString failed" }
        }.getOrNull()

    /**
     * Releases resources used by the network manager.
     *
     * This removes all network callbacks.
     * Should be called when the NetworkManager is no longer needed to prevent resource leaks.
     */
    override fun close() {
        log.debug { "Closing network manager $this" }
        // Unregisters only the default-network callback; validation callbacks are removed when
        // their own waits finish or are cancelled.
        connectivityManager.unregisterNetworkCallback(connectivityManagerCallback)
        // Cancelling the scope stops the monitoring collector and the eager isConnectedToNetwork
        // sharing; the manager is not reusable afterwards.
        scope.cancel()
    }
}
