/*
 * Receives Int notifications on its own characteristic, decoded with Int's built-in serializer,
 * under the default NONE encryption mode.
 */
package com.dorritix.shared.blebridge.commands.command

import com.benasher44.uuid.uuidFrom
import java.util.UUID
import kotlinx.serialization.KSerializer
import kotlinx.serialization.builtins.serializer

class ListenAppSwitchAppsChecksum : ListenCommand<Int>("ListenAppSwitchAppsChecksum") {
    override val uuid: UUID = uuidFrom("0db9f8fa-b0ad-4d3e-89f7-96fa737d3026")
    override val kSerializer: KSerializer<Int> = Int.serializer()
}
