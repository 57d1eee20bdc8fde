/*
 * Marks requests via the waitForInternet extension, and for those requests calls the configured
 * network manager's waitForInternet before sending when its isConnectedToNetwork value is false.
 * Unmarked requests pass through untouched.
 */
package com.dorritix.networking

import com.diamondedge.logging.logging
import io.ktor.client.plugins.api.ClientPlugin
import io.ktor.client.plugins.api.createClientPlugin
import io.ktor.client.request.HttpRequestBuilder
import io.ktor.util.AttributeKey

private val log = logging("NetworkWaitingPlugin")

private val WaitForInternetKey = AttributeKey<Boolean>("WaitForInternet")

val NetworkWaitingPlugin: ClientPlugin<NetworkWaitingPluginConfig> = createClientPlugin("NetworkWaitingPlugin", { NetworkWaitingPluginConfig() }) {
    // Installing the plugin without a networkManager in its config throws IllegalArgumentException
    // when the plugin is set up.
    val networkManager = pluginConfig.networkManager
        ?: throw IllegalArgumentException("NetworkManager must be provided for NetworkWaitingPlugin")

    log.debug { "Using NetworkManager for network monitoring" }

    onRequest { request, _ ->
        if (request.attributes.getOrNull(WaitForInternetKey) == true) {
            log.debug { "Waiting for network before sending request" }

            // Reading the current value first skips the waitForInternet call when the network is
            // already connected.
            val isNetworkAvailable = networkManager.isConnectedToNetwork.value

            if (!isNetworkAvailable) {
                log.info { "Waiting for network connectivity..." }

                networkManager.waitForInternet()
            } else {
                log.debug { "Network is already available" }
            }

            log.debug { "Network is available, proceeding with request" }
        }
    }
}

fun HttpRequestBuilder.waitForInternet() {
    // Sets the marker that NetworkWaitingPlugin checks, so it has an effect only when that plugin
    // is installed.
    this.attributes.put(WaitForInternetKey, true)
}
