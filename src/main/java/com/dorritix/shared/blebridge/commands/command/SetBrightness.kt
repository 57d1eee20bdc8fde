/*
 * Declares a WriteCommand that sends a Percentage under a fixed UUID, leaving the encryption mode
 * at its default of NONE.
 */
package com.dorritix.shared.blebridge.commands.command

import com.benasher44.uuid.uuidFrom
import com.dorritix.common.Percentage
import java.util.UUID
import kotlinx.serialization.KSerializer

class SetBrightness : WriteCommand<Percentage>("SetBrightness") {
    override val uuid: UUID = uuidFrom("05b512a5-9d17-48c6-a7ad-0a4ef44f03bb")
    override val kSerializer: KSerializer<Percentage> = Percentage.serializer()
}
