/*
 * Receives Percentage values as notifications, the same value type that ListenVolume uses, with
 * the default NONE mode.
 */
package com.dorritix.shared.blebridge.commands.command

import com.benasher44.uuid.uuidFrom
import com.dorritix.common.Percentage
import java.util.UUID
import kotlinx.serialization.KSerializer

class ListenBrightness : ListenCommand<Percentage>("ListenBrightness") {
    override val uuid: UUID = uuidFrom("d107654e-ea3d-4b73-9472-66ad639cd8c5")
    override val kSerializer: KSerializer<Percentage> = Percentage.serializer()
}
