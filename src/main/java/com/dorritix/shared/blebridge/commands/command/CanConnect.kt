/*
 * Reads a Boolean answer from its own characteristic; as a ReadCommand given no mode, its
 * encryption mode is NONE.
 */
package com.dorritix.shared.blebridge.commands.command

import com.benasher44.uuid.uuidFrom
import java.util.UUID
import kotlinx.serialization.KSerializer
import kotlinx.serialization.builtins.serializer

class CanConnect : ReadCommand<Boolean>("CanConnect") {
    override val uuid: UUID = uuidFrom("eaee25ee-3341-47b1-89e2-ba7fbcccb6fa")
    override val kSerializer: KSerializer<Boolean> = Boolean.serializer()
}
