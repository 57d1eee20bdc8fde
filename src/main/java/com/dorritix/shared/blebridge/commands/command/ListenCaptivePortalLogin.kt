/*
 * Receives Boolean notifications on its own characteristic, decoded with Boolean's built-in
 * serializer, with the default NONE encryption mode.
 */
package com.dorritix.shared.blebridge.commands.command

import com.benasher44.uuid.uuidFrom
import java.util.UUID
import kotlinx.serialization.KSerializer
import kotlinx.serialization.builtins.serializer

class ListenCaptivePortalLogin : ListenCommand<Boolean>("ListenCaptivePortalLogin") {
    override val uuid: UUID = uuidFrom("f4e7191b-72be-4d74-9acd-35f9d7bc3263")
    override val kSerializer: KSerializer<Boolean> = Boolean.serializer()
}
