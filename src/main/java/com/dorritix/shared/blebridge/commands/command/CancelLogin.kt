/*
 * Write command whose value is typed Unit and serialized with Unit's built-in serializer; its
 * encryption mode is WriteCommand's default.
 */
package com.dorritix.shared.blebridge.commands.command

import com.benasher44.uuid.uuidFrom
import java.util.UUID
import kotlinx.serialization.KSerializer
import kotlinx.serialization.builtins.serializer

class CancelLogin : WriteCommand<Unit>("CancelLogin") {
    override val uuid: UUID = uuidFrom("8e5d54f5-a9f0-43ef-8199-3290632bd870")
    override val kSerializer: KSerializer<Unit> = Unit.serializer()
}
