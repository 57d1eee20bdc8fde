/*
 * Disconnects the current AR device by first clearing the stored connected-glasses setting and
 * then asking the repository to drop the link.
 */
package com.dorritix.shared.domain.link

import com.diamondedge.logging.logging
import com.dorritix.shared.utils.ConnectionsSettings
import kotlinx.coroutines.NonCancellable
import kotlinx.coroutines.withContext

class DisconnectCurrentArcUseCase(
    private val repository: LinkRepository,
    private val connectionSettings: ConnectionsSettings,
) {

    suspend operator fun invoke() {
        // NonCancellable lets both steps finish even if the calling coroutine is cancelled partway
        // through.
        withContext(NonCancellable) {
            log.d { "Disconnecting current AR Device..." }

            connectionSettings.removeConnectedGlasses()
            repository.disconnect()

            log.d { "AR Device disconnected" }
        }
    }

    companion object {
        private val log = logging()
    }
}
