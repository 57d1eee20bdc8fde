/*
 * Receives Long notifications on its own characteristic, decoded with Long's built-in serializer,
 * under the default NONE encryption mode.
 */
package com.dorritix.shared.blebridge.commands.command

import com.benasher44.uuid.uuidFrom
import java.util.UUID
import kotlinx.serialization.KSerializer
import kotlinx.serialization.builtins.serializer

class ListenTimeUntilCharged : ListenCommand<Long>("ListenTimeUntilCharged") {
    override val uuid: UUID = uuidFrom("25c591f9-c855-4284-b823-0e23aa04a6af")
    override val kSerializer: KSerializer<Long> = Long.serializer()
}
