/*
 * Names the kind of network link in use: none, WiFi or Ethernet.
 */
package com.dorritix.statusbar.network

enum class ConnectionType {
	NONE,
	WIFI,
	ETHERNET
}
