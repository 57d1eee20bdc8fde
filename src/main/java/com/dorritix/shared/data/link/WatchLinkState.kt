/*
 * Removes a cached link from the repository by device name whenever its state flow reports
 * Disconnected.
 */
package com.dorritix.shared.data.link

import com.juul.kable.State
import kotlinx.coroutines.flow.collectLatest

internal suspend fun watchLinkState(impl: LinkRepositoryImpl, link: CacheableLink, deviceName: String) {
    // Suspends until the flow completes or the caller is cancelled.
    link.state.collectLatest {
        when (it) {
            is State.Disconnected -> {
                val log = LinkRepositoryImpl.log
                log.d { "Link '$deviceName' disconnected (watcher)" }
                impl.removeLink(deviceName)
            }

            else -> Unit
        }
    }
}
