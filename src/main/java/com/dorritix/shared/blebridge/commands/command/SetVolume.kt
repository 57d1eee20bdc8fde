/*
 * Declares a WriteCommand that sends a Percentage under a fixed UUID, leaving the encryption mode
 * at its default of NONE.
 */
package com.dorritix.shared.blebridge.commands.command

import com.benasher44.uuid.uuidFrom
import com.dorritix.common.Percentage
import java.util.UUID
import kotlinx.serialization.KSerializer

class SetVolume : WriteCommand<Percentage>("SetVolume") {
    override val uuid: UUID = uuidFrom("b2fd864e-4a72-4a63-809e-4c7ee08651d3")
    override val kSerializer: KSerializer<Percentage> = Percentage.serializer()
}
