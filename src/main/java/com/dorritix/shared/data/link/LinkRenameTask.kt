package com.dorritix.shared.data.link

import com.dorritix.shared.domain.model.DorriTixAdvertisement
import kotlinx.coroutines.flow.first

/**
 * After a BLE link is established, waits for the first link name that differs from the
 * advertised name and delegates a re-key to [LinkRepositoryImpl.renameLink].
 */
internal class LinkRenameTask(
    private val advertisement: DorriTixAdvertisement,
    private val link: CacheableLink,
    private val repository: LinkRepositoryImpl
) {

    /** Collects non-initial name updates and calls [LinkRepositoryImpl.renameLink] for the first one. */
    suspend fun run() {
        val initialName = advertisement.name
        // first() suspends until a differing name arrives, then stops collecting. If link.name
        // completes without one, NoSuchElementException is thrown and no rename happens.
        val firstFullName = NameFilterFlow(link.name, initialName).first()
        LinkRepositoryImpl.log.debug { "BLE name updated post-connection: '$initialName' -> '$firstFullName', re-keying link" }
        repository.renameLink(initialName, firstFullName)
    }
}
