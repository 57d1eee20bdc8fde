/*
 * Receives Int values as notifications on its own characteristic, with the default NONE encryption
 * mode.
 */
package com.dorritix.shared.blebridge.commands.command

import com.benasher44.uuid.uuidFrom
import java.util.UUID
import kotlinx.serialization.KSerializer
import kotlinx.serialization.builtins.serializer

class ListenBatteryLevel : ListenCommand<Int>("ListenBatteryLevel") {
    override val uuid: UUID = uuidFrom("6ee16edb-9030-405c-9fa0-657c47e87645")
    override val kSerializer: KSerializer<Int> = Int.serializer()
}
