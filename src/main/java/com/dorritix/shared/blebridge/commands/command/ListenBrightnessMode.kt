/*
 * Receives BrightnessMode values as notifications on its own characteristic, decoded with that
 * type's serializer, under the default NONE mode.
 */
package com.dorritix.shared.blebridge.commands.command

import com.benasher44.uuid.uuidFrom
import com.dorritix.shared.domain.model.BrightnessMode
import java.util.UUID
import kotlinx.serialization.KSerializer

class ListenBrightnessMode : ListenCommand<BrightnessMode>("ListenBrightnessMode") {
    override val uuid: UUID = uuidFrom("46e43679-e4e9-440f-aff7-6627b3c99ad7")
    override val kSerializer: KSerializer<BrightnessMode> = BrightnessMode.serializer()
}
