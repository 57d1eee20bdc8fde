package com.dorritix.shared.data.link

import com.dorritix.shared.blebridge.link.Link
import com.dorritix.shared.data.encryption.SharedEncryption
import com.dorritix.shared.domain.model.LocalizedDateTime

/**
 * Executes the post-connection setup sequence on a newly connected [link]:
 * 1. Fetch device info.
 * 2. Send the current localised date/time to the device.
 * 3. Update [SharedEncryption] with the device's encryption capability.
 * 4. If the device supports encryption, send the encryption key.
 */
internal class LinkConnectSetup(
    private val link: CacheableLink,
    private val repository: LinkRepositoryImpl
) {

    suspend fun run() {
        link.fetchArDeviceInfo()
        link.sendLocalizedDateTime(LocalizedDateTime.now())
        // This runs before the key step, so the encryption state reflects the device even when no
        // key is sent.
        SharedEncryption.setEncryptionSupportedByLinkedDevice(link.supportsEncryption)
        if (link.supportsEncryption) {
            // The cast requires this CacheableLink to also be a Link, or it throws
            // ClassCastException. Inside with(repository) a plain `link` would be the
            // repository's, so the setup's own is named.
            with(repository) { (this@LinkConnectSetup.link as Link).sendEncryptionKey() }
        }
    }
}
