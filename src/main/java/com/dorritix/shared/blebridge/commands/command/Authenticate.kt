/*
 * Writes a String under its own characteristic with encryption mode IF_SUPPORTED, which it asks
 * for explicitly instead of taking WriteCommand's default.
 */
package com.dorritix.shared.blebridge.commands.command

import com.benasher44.uuid.uuidFrom
import com.dorritix.shared.data.encryption.EncryptionMode
import java.util.UUID
import kotlinx.serialization.KSerializer
import kotlinx.serialization.builtins.serializer

class Authenticate : WriteCommand<String>("Authenticate", EncryptionMode.IF_SUPPORTED) {
    override val uuid: UUID = uuidFrom("d4ebb9c9-feb9-4f67-b047-4f0afb377e6a")
    override val kSerializer: KSerializer<String> = String.serializer()
}
