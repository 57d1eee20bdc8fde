package com.dorritix.shared.data.link

import com.dorritix.shared.blebridge.link.Link

/**
 * Checks whether [potentialLink] can be connected to.
 * Delegates to [com.dorritix.shared.blebridge.link.Link.canConnect].
 */
internal class ConnectabilityCheck(private val potentialLink: Link) {

    /** Returns `true` if the linked device is connectable, `false` if not or on error. */
    suspend fun check(): Boolean = potentialLink.canConnect().getOrDefault(false)
}
