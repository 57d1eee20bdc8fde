/*
 * Declares a ReadCommand that returns a Boolean from a fixed characteristic UUID, parsed from a
 * string literal, and decodes it with the Boolean serializer.
 */
package com.dorritix.shared.blebridge.commands.command

import com.benasher44.uuid.uuidFrom
import java.util.UUID
import kotlinx.serialization.KSerializer
import kotlinx.serialization.builtins.serializer

class ReadIsDeviceLinkedToAnAccount : ReadCommand<Boolean>("ReadIsDeviceLinkedToAnAccount") {
    override val uuid: UUID = uuidFrom("f9b8a6a4-1763-4490-b803-f3f3e813d1b7")
    override val kSerializer: KSerializer<Boolean> = Boolean.serializer()
}
