/*
 * Holds one immutable snapshot of network connectivity state.
 */
package com.dorritix.statusbar.network

import com.dorritix.realcompose.BaseViewState

/**
 * The defaults describe no link, no internet access and no WiFi signal.
 */
data class NetworkState(
	val isWifiConnected: Boolean = false,
	val isEthernetConnected: Boolean = false,
	val hasInternetConnection: Boolean = false,
	val wifiStrength: Int = -1, // -1 = no signal, otherwise the WiFi signal level
	val connectionType: ConnectionType = ConnectionType.NONE,
) : BaseViewState
