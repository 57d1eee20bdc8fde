/*
 * Models the peer-to-peer transports as a closed set of variants. Hotspot and WiFiDirect also
 * implement SecondaryConnectionType, so code typed on that interface accepts only those two. Only
 * WiFiDirect carries data, its pin.
 */
package com.dorritix.shared.domain.model.p2p

import kotlinx.serialization.Serializable

/** Identifies the peer-to-peer transport and any associated metadata */
public sealed interface P2pConnectionType {
    /**
     * Represents the secondary communication channels.
     */
    @Serializable
    public sealed interface SecondaryConnectionType

    /**
     * Uses a device's mobile hotspot to create a local network.
     */
    @Serializable public data object Hotspot : P2pConnectionType, SecondaryConnectionType

    /**
     * Connects directly to a peer device over Wi-Fi Direct using the provided [pin].
     * @property pin The PIN for authentication.
     */
    @Serializable public data class WiFiDirect(
        val pin: String,
    ) : P2pConnectionType, SecondaryConnectionType

    /**
     * Implements only P2pConnectionType, so it is never a SecondaryConnectionType, and it has no
     * Serializable annotation.
     */
    public data object Network : P2pConnectionType
}
