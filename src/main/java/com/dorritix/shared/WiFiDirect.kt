/*
 * Drives Wi-Fi Direct discovery and connection through the platform WifiP2pManager, turning its
 * callbacks into suspend functions and state flows. initiateDiscovery registers the broadcast
 * receiver and retries discovery. The receiver then refreshes peerList and wifiDirectAddress and
 * records in hasConnectedPeers whether a group is formed. connect first asks for group info and
 * returns early when already connected; otherwise it parks a one-shot listener that the receiver
 * fires once connection info reports a formed group. Only initiateDiscovery registers the
 * receiver, so a pending connect can only complete while discovery has registered it.
 */
@file:Suppress("INVISIBLE_MEMBER", "INVISIBLE_REFERENCE")

package com.dorritix.shared

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.net.wifi.WpsInfo
import android.net.wifi.p2p.WifiP2pConfig
import android.net.wifi.p2p.WifiP2pDevice
import android.net.wifi.p2p.WifiP2pGroup
import android.net.wifi.p2p.WifiP2pManager
import android.os.Parcelable

import com.diamondedge.logging.KmLogging
import com.diamondedge.logging.logging
import com.dorritix.common.extensions.registerReceiver

import java.security.SecureRandom

import kotlin.coroutines.resume
import kotlin.coroutines.suspendCoroutine

import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.suspendCancellableCoroutine

class WiFiDirect(private val context: Context) {

    /**
     * Fetched on first use, so constructing the class does not touch the system service.
     */
    private val manager: WifiP2pManager by lazy {
        context.getSystemService(Context.WIFI_P2P_SERVICE) as WifiP2pManager
    }

    /**
     * Manager callbacks are delivered on the main looper; no listener is given for channel loss.
     */
    private val channel: WifiP2pManager.Channel by lazy {
        manager.initialize(context, context.mainLooper, null)
    }

    /**
     * Holds the listener of the one pending connect, or null when none is pending; a new connect
     * replaces any earlier one.
     */
    private val listener = MutableStateFlow<P2pConnectionListener?>(null)

    /**
     * Mirrors groupFormed from the latest connection info; a change from true to false unregisters
     * the receiver.
     */
    private val hasConnectedPeers = MutableStateFlow(false)

    private val peerListListener = WifiP2pManager.PeerListListener {
        if (KmLogging.isLoggingDebug) {
            log.debugApi(log.tagName, "Discovered ${it.deviceList.map { d -> d.deviceName + " " + d.deviceAddress }}")
        }

        // Each peer broadcast replaces the whole list with a fresh copy rather than merging into
        // it.
        _peerList.value = it.deviceList.toList()
    }

    /**
     * Null until the first peer list arrives, which keeps "not yet discovered" apart from an empty
     * list.
     */
    private val _peerList = MutableStateFlow<List<WifiP2pDevice>?>(null)
    val peerList: StateFlow<List<WifiP2pDevice>?> = _peerList.asStateFlow()

    /**
     * Own device address from the this-device broadcast; null until then, or when the extra is
     * missing or not a WifiP2pDevice.
     */
    private val _wifiDirectAddress = MutableStateFlow<String?>(null)
    val wifiDirectAddress: StateFlow<String?> = _wifiDirectAddress.asStateFlow()

    private val receiver: BroadcastReceiver = object : BroadcastReceiver() {
        override fun onReceive(context: Context, intent: Intent) {
            when (intent.action) {
                WifiP2pManager.WIFI_P2P_STATE_CHANGED_ACTION -> {
                    // A missing extra yields -1 and counts as disabled; the state is only logged
                    // and changes nothing else.
                    val state =
                        if (intent.getIntExtra(WifiP2pManager.EXTRA_WIFI_STATE, -1) == WifiP2pManager.WIFI_P2P_STATE_ENABLED) {
                            "enabled"
                        } else {
                            "disabled"
                        }
                    if (KmLogging.isLoggingDebug) {
                        log.debugApi(log.tagName, "WiFi Direct is $state ")
                    }
                }
                WifiP2pManager.WIFI_P2P_PEERS_CHANGED_ACTION -> {
                    if (KmLogging.isLoggingDebug) {
                        log.debugApi(log.tagName, "Peer list updated, requesting the new list...")
                    }
                    // The broadcast is only a signal; the list itself arrives asynchronously in
                    // peerListListener.
                    manager.requestPeers(channel, peerListListener)
                }
                WifiP2pManager.WIFI_P2P_CONNECTION_CHANGED_ACTION -> {

                    if (KmLogging.isLoggingDebug) {
                        log.debugApi(log.tagName, "State of Wi-Fi direct connection changed, requesting info...")
                    }
                    manager.requestConnectionInfo(channel) {
                        if (KmLogging.isLoggingDebug) {
                            log.debugApi(log.tagName, "Connection info: $it")
                        }
                        // A pending connect resumes only once the connection info reports a
                        // formed group.
                        if (it.groupFormed) {
                            listener.value?.onConnectionChanged()
                        }
                        // If a formed group dissolves (true before, false now), the receiver is
                        // removed, and further broadcasts are missed until initiateDiscovery
                        // registers it again.
                        if (hasConnectedPeers.value && !it.groupFormed) {
                            stopListeningToBroadcast()
                        }

                        // Written after the check above so that check compares against the
                        // previous value.
                        hasConnectedPeers.value = it.groupFormed
                    }

                }
                WifiP2pManager.WIFI_P2P_THIS_DEVICE_CHANGED_ACTION -> {
                    val newDevice =
                        intent.getParcelableExtra<Parcelable>(WifiP2pManager.EXTRA_WIFI_P2P_DEVICE) as? WifiP2pDevice
                    if (KmLogging.isLoggingDebug) {
                        log.debugApi(
                            log.tagName,
                            "New device status: name: ${newDevice?.deviceName}; address: ${newDevice?.deviceAddress}; status: ${newDevice?.status}"
                        )
                    }

                    _wifiDirectAddress.value = newDevice?.deviceAddress
                }
            }
        }
    }

    /**
     * Returns AlreadyConnected when the target is the group owner or a client, or when any group
     * is formed, even with another device. Otherwise it suspends until a formed group is reported
     * (ConnectedSuccessfully) or the connect request fails (Failure with the framework code).
     */
    suspend fun connect(deviceAddress: String, pin: String): WifiDirectConnectionResult {
        val groupInfo = getGroupInfo()
        val hostAddress = groupInfo?.owner
        return if (
            hostAddress?.deviceAddress == deviceAddress
            || (groupInfo?.clientList?.any { it.deviceAddress == deviceAddress } ?: false)
            || hasConnectedPeers.value
        ) {
            if (KmLogging.isLoggingDebug) {
                log.debugApi(log.tagName, "Was already connected to $deviceAddress")
            }
            WifiDirectConnectionResult.AlreadyConnected
        } else {
            // The listener is set before the connect request so the receiver finds it when the
            // group forms.
            suspendCancellableCoroutine { continuation ->
                listener.value = object : P2pConnectionListener {
                    override fun onConnectionChanged() {
                        if (KmLogging.isLoggingDebug) {
                            log.debugApi(log.tagName, "Connected successfully")
                        }
                        listener.value = null
                        continuation.resume(WifiDirectConnectionResult.ConnectedSuccessfully)
                    }
                }

                val config = WifiP2pConfig()
                config.deviceAddress = deviceAddress
                // Push-button setup, so no PIN is exchanged in this configuration.
                config.wps.setup = WpsInfo.PBC

                manager.connect(channel, config, object : WifiP2pManager.ActionListener {
                    override fun onSuccess() {
                        if (KmLogging.isLoggingDebug) {
                            log.debugApi(log.tagName, "Initiated connect successfully")
                        }
                        // The broadcast receiver reports the connection change.
                    }

                    override fun onFailure(reason: Int) {
                        if (KmLogging.isLoggingWarning) {
                            log.warnApi(log.tagName, "Connecting failed, reason = $reason", null)
                        }
                        // Cleared so a later group formation cannot resume this already finished
                        // call.
                        listener.value = null
                        if (continuation.isActive) {
                            continuation.resume(WifiDirectConnectionResult.Failure(reason))
                        }
                    }

                })

                // On cancellation the listener is dropped, so a later broadcast does not resume a
                // dead continuation.
                continuation.invokeOnCancellation {
                    listener.value = null
                }
            }
        }
    }

    /**
     * When a group is already formed it returns true without registering the receiver. Otherwise
     * the loop runs at least once and at most retries times, even with retries of 0. Example:
     * retries 3, two failures then a success gives three requests and true. True means the
     * discovery request was accepted, not that peers were found.
     */
    suspend fun initiateDiscovery(retries: Int = 50): Boolean {
        return if (hasConnectedPeers.value) {
            if (KmLogging.isLoggingDebug) {
                log.debugApi(log.tagName, "Already connected to a peer, no need to initiate discovery.")
            }

            true
        } else {
            startListeningToBroadcast()

            var result = false
            var counter = 0
            // Attempts follow each other without any delay.
            do {
                result = discoverPeers()
                counter++
                if (KmLogging.isLoggingDebug) {
                    log.debugApi(log.tagName, "Attempt $counter to initiate Wi-Fi Direct discovery.")
                }
            } while (counter < retries && !result)

            result
        }
    }

    /**
     * Each request ends in exactly one of the two callbacks, so the continuation is resumed once.
     */
    private suspend fun discoverPeers(): Boolean = suspendCoroutine { cont ->
        manager.discoverPeers(channel, object : WifiP2pManager.ActionListener {
            override fun onSuccess() {
                if (KmLogging.isLoggingDebug) {
                    log.debugApi(log.tagName, "Initiated discovery")
                }
                cont.resume(true)
            }

            override fun onFailure(reason: Int) {
                if (KmLogging.isLoggingDebug) {
                    log.debugApi(log.tagName, "Failed to initiate discovery, reason = $reason")
                }

                cont.resume(false)
            }

        })
    }

    /**
     * Resumes with null when this device is in no group.
     */
    private suspend fun getGroupInfo(): WifiP2pGroup? = suspendCoroutine { cont ->
        manager.requestGroupInfo(channel) {
            cont.resume(it)
        }
    }

    /**
     * The outcome is only logged; hasConnectedPeers changes later through the connection
     * broadcast, and only while the receiver is registered.
     */
    fun disconnect() {
        manager.removeGroup(channel, object : WifiP2pManager.ActionListener {
            override fun onSuccess() {
                if (KmLogging.isLoggingDebug) {
                    log.debugApi(log.tagName, "Disconnected successfully")
                }
            }

            override fun onFailure(reason: Int) {
                if (KmLogging.isLoggingDebug) {
                    log.debugApi(log.tagName, "Disconnecting failed, reason = $reason")
                }
            }

        })
    }

    private fun startListeningToBroadcast() {
        if (KmLogging.isLoggingDebug) {
            log.debugApi(log.tagName, "Register broadcast receiver")
        }

        // These four actions are exactly the ones the receiver handles.
        val filter = IntentFilter().apply {
            addAction(WifiP2pManager.WIFI_P2P_STATE_CHANGED_ACTION)
            addAction(WifiP2pManager.WIFI_P2P_PEERS_CHANGED_ACTION)
            addAction(WifiP2pManager.WIFI_P2P_CONNECTION_CHANGED_ACTION)
            addAction(WifiP2pManager.WIFI_P2P_THIS_DEVICE_CHANGED_ACTION)
        }
        context.registerReceiver(receiver, filter, false)
    }

    private fun stopListeningToBroadcast() {
        if (KmLogging.isLoggingDebug) {
            log.debugApi(log.tagName, "Unregister broadcast receiver")
        }
        // unregisterReceiver throws IllegalArgumentException when the receiver is not registered,
        // so a repeated stop is swallowed here.
        runCatching {
            context.unregisterReceiver(receiver)
        }
    }

    /**
     * Lets the receiver complete a pending connect without knowing about its continuation.
     */
    private interface P2pConnectionListener {
        abstract fun onConnectionChanged()
    }

    companion object {

        private val log = logging()

        // Eight random decimal digits.
        fun generatePin(): String {
            // getInstanceStrong throws NoSuchAlgorithmException when the platform has no strong
            // algorithm.
            val random = SecureRandom.getInstanceStrong()
            // The range 0..7 gives eight draws of 0 to 9, and leading zeros are kept, e.g.
            // "04719302".
            return (0..7).map { random.nextInt(10) }.joinToString("")
        }

    }
}

/** How a Wi-Fi Direct connection to the glasses ended. */
sealed class WifiDirectConnectionResult {
    /**
     * Returned both when the target itself is connected and when any group is already formed.
     */
    data object AlreadyConnected : WifiDirectConnectionResult()
    data object ConnectedSuccessfully : WifiDirectConnectionResult()
    /** [reason] is the framework's WifiP2pManager failure code. */
    data class Failure(val reason: Int) : WifiDirectConnectionResult()
}
