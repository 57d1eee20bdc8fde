/*
 * Holds a network SSID and an optional password, defaulting to null.
 */
package com.dorritix.shared.blebridge.link

internal class TestConnectionInfo(
    val ssid: String,
    val password: String? = null
)
