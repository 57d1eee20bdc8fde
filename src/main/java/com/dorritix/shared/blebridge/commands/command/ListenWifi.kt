/*
 * Receives String notifications on its own characteristic, unlike ListWifi, which reads a list of
 * WiFi entries instead.
 */
package com.dorritix.shared.blebridge.commands.command

import com.benasher44.uuid.uuidFrom
import java.util.UUID
import kotlinx.serialization.KSerializer
import kotlinx.serialization.builtins.serializer

class ListenWifi : ListenCommand<String>("ListenWifi") {
    override val uuid: UUID = uuidFrom("8209cccf-0002-4a3f-bd18-ee6e858dfa72")
    override val kSerializer: KSerializer<String> = String.serializer()
}
