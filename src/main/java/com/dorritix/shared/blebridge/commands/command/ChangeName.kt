/*
 * Writes a String to its own characteristic, serialized as a plain String, with the encryption
 * mode that WriteCommand gives by default.
 */
package com.dorritix.shared.blebridge.commands.command

import com.benasher44.uuid.uuidFrom
import java.util.UUID
import kotlinx.serialization.KSerializer
import kotlinx.serialization.builtins.serializer

class ChangeName : WriteCommand<String>("ChangeName") {
    override val uuid: UUID = uuidFrom("3cbe00d7-fcc6-4e66-b1db-73af369da58e")
    override val kSerializer: KSerializer<String> = String.serializer()
}
