/*
 * Receives Boolean notifications on its own characteristic, decoded with Boolean's built-in
 * serializer, with encryption mode NONE by default.
 */
package com.dorritix.shared.blebridge.commands.command

import com.benasher44.uuid.uuidFrom
import java.util.UUID
import kotlinx.serialization.KSerializer
import kotlinx.serialization.builtins.serializer

class ListenIsDevicePluggedIn : ListenCommand<Boolean>("ListenIsDevicePluggedIn") {
    override val uuid: UUID = uuidFrom("fc9d786a-3b5b-4627-8d7d-fcad322a5121")
    override val kSerializer: KSerializer<Boolean> = Boolean.serializer()
}
