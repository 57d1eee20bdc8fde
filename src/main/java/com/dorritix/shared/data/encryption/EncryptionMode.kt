package com.dorritix.shared.data.encryption

/**
 * Enum to allow setting the encryption mode for a given incoming/outgoing connection
 *
 */
enum class EncryptionMode {
    /**
     * Disable sharing encryption keys and encrypting/decrypting traffic
     */
    NONE,
    /**
     * Automatically detect encryption and appropriately configure
     */
    IF_SUPPORTED,
    /**
     * Require encryption, if not supported, do not connect
     */
    REQUIRED
}
