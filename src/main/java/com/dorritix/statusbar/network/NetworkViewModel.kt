package com.dorritix.statusbar.network

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.net.ConnectivityManager
import android.net.Network
import android.net.NetworkCapabilities
import android.net.wifi.WifiManager
import com.diamondedge.logging.logging
import com.dorritix.common.CloseableResource
import com.dorritix.common.extensions.registerReceiver
import com.dorritix.realcompose.BaseViewModel

/**
 * ViewModel for managing network connectivity state.
 * Provides real-time updates for WiFi, Ethernet, and Internet connectivity status.
 */
class NetworkViewModel(
	private val appContext: Context,
	private val wifiManager: WifiManager,
	private val connectivityManager: ConnectivityManager,
) : BaseViewModel<NetworkState>(NetworkState()), CloseableResource {
	private var currentNetwork: Network? = null

	/**
	 * BroadcastReceiver to monitor WiFi and network connectivity changes.
	 * Tracks WiFi on/off state, connection state, and signal strength changes.
	 */
	private val wifiReceiver = object : BroadcastReceiver() {
		// RSSI and WiFi state broadcasts arrive more often than capability changes, so the signal
		// level is refreshed here.
		override fun onReceive(context: Context, intent: Intent) {
			// Re-read the signal level from WifiManager on every broadcast
			refreshWifiSignalStrength()
		}
	}

	/**
	 * NetworkCallback to monitor network connectivity capabilities.
	 * Provides real-time updates on Ethernet and Internet connectivity.
	 */
	private val networkCallback = object : ConnectivityManager.NetworkCallback() {
		override fun onAvailable(network: Network) {
			log.debug { "Network available " + network }
			currentNetwork = network;
		}

		// Every capability change rebuilds the whole state, so a switch between WiFi and Ethernet
		// replaces all fields.
		override fun onCapabilitiesChanged(network: Network, networkCapabilities: NetworkCapabilities) {
			log.debug { "Capabilities changed for network " + network }
			updateConnectivityStatus(networkCapabilities)
		}

		override fun onLost(network: Network) {
			log.debug { "Lost network " + network }
			// Only the tracked network clears the state; losing an older network after a switch
			// must not blank the icon.
			if (network == currentNetwork) {
				currentNetwork = null;
				updateConnectivityStatus(null)
			}
		}
	}

	/**
	 * Initializes the network monitoring receivers and registers for updates.
	 */
	fun start() {
		// Closing first makes start() safe to call twice; unregistering what was never registered
		// is logged, not thrown.
		close()
		registerWifiReceiver(appContext)
		registerNetworkCallback()
		// The callback may not fire for a network that is already up, so the state is read once
		// directly.
		syncFromActiveNetwork()
	}

	/**
	 * Cleanup network monitoring receivers and callbacks.
	 */
	override fun close() {
		unregisterReceivers(appContext)
		unregisterNetworkCallback()
	}

	private fun registerWifiReceiver(context: Context) {
		val filter = IntentFilter().apply {
			addAction(ConnectivityManager.CONNECTIVITY_ACTION)
			addAction(WifiManager.WIFI_STATE_CHANGED_ACTION)
			addAction(WifiManager.RSSI_CHANGED_ACTION)
		}
		context.registerReceiver(wifiReceiver, filter, false)
	}

	private fun registerNetworkCallback() {
		try {
			// If registration fails, the state still comes from the one-off sync in start() and is
			// never updated afterwards.
			connectivityManager.registerDefaultNetworkCallback(networkCallback)
		} catch (e: SecurityException) {
			log.warn(e) { "No permission to register network callback" }
		} catch (e: IllegalArgumentException) {
			log.warn(e) { "Invalid network callback registration" }
		}
	}

	private fun syncFromActiveNetwork() {
		val activeNetwork = connectivityManager.activeNetwork
		currentNetwork = activeNetwork
		val capabilities = activeNetwork?.let { connectivityManager.getNetworkCapabilities(it) }
		updateConnectivityStatus(capabilities)
	}

	/**
	 * Determines the current connectivity status from network capabilities.
	 *
	 * @param capabilities The current network capabilities
	 */
	private fun updateConnectivityStatus(capabilities: NetworkCapabilities?) {
		// Check for WiFi connection using network capabilities
		val isWifi = capabilities?.hasTransport(NetworkCapabilities.TRANSPORT_WIFI) == true

		// Check for Ethernet connection using network capabilities
		val isEthernet = capabilities?.hasTransport(NetworkCapabilities.TRANSPORT_ETHERNET) == true

		// Update the connectivity status based on the current network state
		val newState = if (isEthernet) {
			// Ethernet is checked before WiFi, so a network with both transports is reported as
			// Ethernet.
			NetworkState(
				isWifiConnected = false,
				isEthernetConnected = true,
				hasInternetConnection = true, // Ethernet connection implies internet access
				wifiStrength = -1,
				connectionType = ConnectionType.ETHERNET // Show Ethernet icon
			)
		} else if (isWifi) {
			// Internet counts only when it is both offered and validated, so a captive portal
			// shows as no internet.
			val hasInternet = hasInternetConnection(capabilities)
			NetworkState(
				isWifiConnected = true,
				isEthernetConnected = false,
				hasInternetConnection = hasInternet,
				wifiStrength = currentWifiSignalLevel(),
				connectionType = ConnectionType.WIFI // Show WiFi icon
			)
		} else {
			NetworkState(
				isWifiConnected = false,
				isEthernetConnected = false,
				hasInternetConnection = false,
				wifiStrength = -1,
				connectionType = ConnectionType.NONE
			)
		}
		// The old state is kept so that only real transitions are logged.
		val previousState = currentState
		setCurrentState(newState)

		// Log connection changes
		if (previousState.connectionType != newState.connectionType) {
			log.info { "Network connection changed: ${previousState.connectionType} -> ${newState.connectionType}" }
		}

		// Log signal strength changes (only for WiFi)
		if (newState.connectionType == ConnectionType.WIFI && previousState.wifiStrength != newState.wifiStrength) {
			log.debug { "WiFi signal strength changed: ${previousState.wifiStrength} -> ${newState.wifiStrength}" }
		}

		// Log Internet connectivity changes
		if (previousState.hasInternetConnection != newState.hasInternetConnection) {
			log.info { "Internet connectivity changed: ${previousState.hasInternetConnection} -> ${newState.hasInternetConnection}" }
		}
	}

	private fun currentWifiSignalLevel(): Int {
		// Buckets the RSSI into four levels, giving a result from 0 to 3; -1 is kept for "not on
		// WiFi".
		return WifiManager.calculateSignalLevel(wifiManager.connectionInfo.rssi, 4)
	}

	@Suppress("DEPRECATION")
	private fun refreshWifiSignalStrength() {
		// No changes required if we are not on WiFi
		val previousState = currentState;
		// Off WiFi the strength must stay -1, so broadcasts are ignored.
		if (previousState.connectionType != ConnectionType.WIFI)
			return;

		val wifiStrength = currentWifiSignalLevel()
		// The state is replaced only on a real level change, so repeated RSSI broadcasts in one
		// bucket cause no update.
		if (wifiStrength != previousState.wifiStrength) {
			log.debug { "WiFi signal strength changed: ${previousState.wifiStrength} -> ${wifiStrength}" }
			setCurrentState(previousState.copy(wifiStrength = wifiStrength))
		}
	}

	/**
	 * Checks if the current network has internet connectivity.
	 *
	 * @param capabilities The current network capabilities
	 * @return True if the network has internet and validated connectivity
	 */
	private fun hasInternetConnection(capabilities: NetworkCapabilities?): Boolean {
		return capabilities?.let { capabilities ->
			capabilities.hasCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET) &&
					capabilities.hasCapability(NetworkCapabilities.NET_CAPABILITY_VALIDATED)
		} == true
	}

	private fun unregisterReceivers(context: Context) {
		try {
			context.unregisterReceiver(wifiReceiver)
		} catch (e: IllegalArgumentException) {
			log.warn(e) { "Wifi receiver not registered" }
		}
	}

	private fun unregisterNetworkCallback() {
		try {
			connectivityManager.unregisterNetworkCallback(networkCallback)
		} catch (e: IllegalArgumentException) {
			log.warn(e) { "Network callback not registered" }
		}
	}

	companion object {
		private val log = logging()
	}
}
