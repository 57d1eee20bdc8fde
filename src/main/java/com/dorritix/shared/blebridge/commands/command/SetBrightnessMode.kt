/*
 * Declares a WriteCommand that sends a BrightnessMode under a fixed UUID, encoded with its
 * serializer and leaving the encryption mode at NONE.
 */
package com.dorritix.shared.blebridge.commands.command

import com.benasher44.uuid.uuidFrom
import com.dorritix.shared.domain.model.BrightnessMode
import java.util.UUID
import kotlinx.serialization.KSerializer

class SetBrightnessMode : WriteCommand<BrightnessMode>("SetBrightnessMode") {
    override val uuid: UUID = uuidFrom("5280cb68-3c57-49b0-af57-269e5d507fd4")
    override val kSerializer: KSerializer<BrightnessMode> = BrightnessMode.serializer()
}
