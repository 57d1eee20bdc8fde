package com.dorritix.networking

/**
 * Holds settings for the network waiting plugin; the manager is null until assigned.
 */
class NetworkWaitingPluginConfig {
    /**
     * The network manager used for [NetworkWaitingPlugin].
     */
    var networkManager: NetworkManager? = null
}
