/*
 * Tracks Bluetooth, location, Wi-Fi and hotspot on/off status as four observable state flows. A
 * broadcast receiver registered in init for four system actions updates the matching private flow.
 * Bluetooth, location and hotspot are re-read from their system services, while Wi-Fi is taken
 * from the intent's state extra. Init also reads Bluetooth, location and hotspot once, so those
 * flows leave Unknown at construction, but the Wi-Fi flow stays Unknown until its broadcast
 * arrives.
 */
@file:Suppress("INVISIBLE_MEMBER", "INVISIBLE_REFERENCE")

package com.dorritix.shared

import android.bluetooth.BluetoothAdapter
import android.bluetooth.BluetoothManager
import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.location.LocationManager
import android.net.wifi.WifiManager
import com.diamondedge.logging.KmLogging
import com.diamondedge.logging.logging
import com.dorritix.common.extensions.registerReceiver
import kotlin.LazyThreadSafetyMode
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow

class ConnectivityStateHolder(private val context: Context) {

    companion object {
        private val log = logging()
        private const val ACTION_HOTSPOT_CHANGED = "android.net.wifi.WIFI_AP_STATE_CHANGED"
        /**
         * Compared with the integer returned by the reflective getWifiApState call; every other
         * value counts as Off.
         */
        private const val HOTSPOT_STATE_ENABLED = 13
    }

    private val _bluetoothConnectivityState = MutableStateFlow(ConnectivityState.Unknown)
    private val _locationConnectivityState = MutableStateFlow(ConnectivityState.Unknown)
    private val _hotspotState = MutableStateFlow(ConnectivityState.Unknown)
    private val _wifiState = MutableStateFlow(ConnectivityState.Unknown)

    /**
     * Read-only views; only the receiver and init write the backing flows.
     */
    val bluetoothState: StateFlow<ConnectivityState> = _bluetoothConnectivityState.asStateFlow()
    val locationState: StateFlow<ConnectivityState> = _locationConnectivityState.asStateFlow()
    val wifiState: StateFlow<ConnectivityState> = _wifiState.asStateFlow()
    val hotspotState: StateFlow<ConnectivityState> = _hotspotState.asStateFlow()

    /**
     * NONE skips the lazy lock; each manager is first fetched when init or onReceive reads a
     * state.
     */
    private val locationManager by lazy(mode = LazyThreadSafetyMode.NONE) {
        context.getSystemService(Context.LOCATION_SERVICE) as LocationManager
    }

    /**
     * Null when the service is not a BluetoothManager, including when none is returned, or when it
     * has no adapter; getCurrentBluetoothState maps null to NotSupported.
     */
    private val bluetoothAdapter by lazy(mode = LazyThreadSafetyMode.NONE) {
        context.getSystemService(Context.BLUETOOTH_SERVICE).let {
            if (it is BluetoothManager) {
                it.adapter
            } else {
                null
            }
        }
    }
    /**
     * Unchecked cast: a null or other service throws here, which only getCurrentHotspotState
     * reaches, inside its try.
     */
    private val wifiManager: WifiManager by lazy(mode = LazyThreadSafetyMode.NONE) {
        context.getSystemService(Context.WIFI_SERVICE).let { it as WifiManager }
    }

    private val receiver = object : BroadcastReceiver() {
        override fun onReceive(context: Context, intent: Intent) {
            // Checked first so the message string is only built when debug logging is on.
            if (KmLogging.isLoggingDebug) {
                log.debugApi(log.tagName, "Received intent ${intent.action}")
            }
            when (intent.action) {
                // Bluetooth and location ignore the intent extras and re-query the service, so the
                // flow holds the state at delivery time.
                BluetoothAdapter.ACTION_STATE_CHANGED -> _bluetoothConnectivityState.value = getCurrentBluetoothState()
                LocationManager.MODE_CHANGED_ACTION -> _locationConnectivityState.value = getCurrentLocationState()
                ACTION_HOTSPOT_CHANGED -> _hotspotState.value = getCurrentHotspotState()
                WifiManager.WIFI_STATE_CHANGED_ACTION -> {
                    // A missing extra defaults to WIFI_STATE_UNKNOWN, which maps to Unknown.
                    val value = intent.getIntExtra(WifiManager.EXTRA_WIFI_STATE, WifiManager.WIFI_STATE_UNKNOWN)
                    val state = toWifiConnectivityState(value)
                    // Null means an in-between code such as WIFI_STATE_ENABLING, so the previous
                    // value is kept.
                    if (state != null) {
                        _wifiState.value = state
                    }
                }
            }
        }
    }

    /**
     * Must list every action handled in onReceive; an action missing here is never delivered.
     */
    private val filter = IntentFilter().apply {
        addAction(BluetoothAdapter.ACTION_STATE_CHANGED)
        addAction(LocationManager.MODE_CHANGED_ACTION)
        addAction(ACTION_HOTSPOT_CHANGED)
        addAction(WifiManager.WIFI_STATE_CHANGED_ACTION)
    }

    init {
        // Registered before the initial reads, so a change that happens after a read still reaches
        // the receiver.
        context.registerReceiver(
            receiver = receiver,
            filter = filter,
            exported = true
        )
        _bluetoothConnectivityState.value = getCurrentBluetoothState()
        _locationConnectivityState.value = getCurrentLocationState()
        _hotspotState.value = getCurrentHotspotState()
    }

    private fun getCurrentHotspotState(): ConnectivityState {
        // Looks up getWifiApState by name on the manager's runtime class; a missing method, a
        // failed call or a null result is caught below and gives Unknown.
        return try {
            val wifiManager = wifiManager
            val method = wifiManager.javaClass.getMethod("getWifiApState")
            val state = method.invoke(wifiManager) as Int
            if (state == HOTSPOT_STATE_ENABLED) {
                ConnectivityState.On
            } else {
                ConnectivityState.Off
            }
        } catch (e: Exception) {
            if (KmLogging.isLoggingError) {
                log.errorApi(log.tagName, "Failed to get current hotspot state", e)
            }
            ConnectivityState.Unknown
        }
    }

    private fun getCurrentLocationState(): ConnectivityState {
        return if (locationManager.isLocationEnabled) ConnectivityState.On else ConnectivityState.Off
    }

    private fun getCurrentBluetoothState(): ConnectivityState {
        // Example: a device with no Bluetooth service gives NotSupported, never Off.
        val bluetoothAdapter = bluetoothAdapter ?: return ConnectivityState.NotSupported
        return if (bluetoothAdapter.isEnabled) ConnectivityState.On else ConnectivityState.Off
    }

    private fun toWifiConnectivityState(wifiStateCode: Int): ConnectivityState? {
        // DISABLING already counts as Off, but ENABLING waits for ENABLED; e.g. DISABLED,
        // ENABLING, ENABLED leaves the flow at Off, Off, On.
        return when (wifiStateCode) {
            WifiManager.WIFI_STATE_ENABLED -> ConnectivityState.On
            WifiManager.WIFI_STATE_UNKNOWN -> ConnectivityState.Unknown
            WifiManager.WIFI_STATE_DISABLING,
            WifiManager.WIFI_STATE_DISABLED -> ConnectivityState.Off
            else -> null // Ignore intermediate transitions.
        }
    }
}
