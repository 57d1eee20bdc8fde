/*
 * Declares a WriteCommand that sends a Boolean under a fixed UUID, using the Boolean serializer
 * and the default NONE encryption mode.
 */
package com.dorritix.shared.blebridge.commands.command

import com.benasher44.uuid.uuidFrom
import java.util.UUID
import kotlinx.serialization.KSerializer
import kotlinx.serialization.builtins.serializer

class SetTorch : WriteCommand<Boolean>("SetTorch") {
    override val uuid: UUID = uuidFrom("8f1311bb-2afd-42e8-9e55-9c563081910d")
    override val kSerializer: KSerializer<Boolean> = Boolean.serializer()
}
