/*
 * Receives Percentage values as notifications, sharing its value type with ListenBrightness, under
 * the default NONE mode.
 */
package com.dorritix.shared.blebridge.commands.command

import com.benasher44.uuid.uuidFrom
import com.dorritix.common.Percentage
import java.util.UUID
import kotlinx.serialization.KSerializer

class ListenVolume : ListenCommand<Percentage>("ListenVolume") {
    override val uuid: UUID = uuidFrom("dcb9a492-18d6-4499-b5cb-ac7fb9da92ef")
    override val kSerializer: KSerializer<Percentage> = Percentage.serializer()
}
