/*
 * Reads the whole list at once; ListSerializer wraps WiFi's serializer, so an empty list decodes
 * as well.
 */
package com.dorritix.shared.blebridge.commands.command

import com.benasher44.uuid.uuidFrom
import com.dorritix.shared.domain.model.WiFi
import java.util.UUID
import kotlinx.serialization.KSerializer
import kotlinx.serialization.builtins.ListSerializer

class ListWifi : ReadCommand<List<WiFi>>("ListWifi") {
    override val uuid: UUID = uuidFrom("5874b2e3-4b00-4480-9cf0-9724f9383bae")
    override val kSerializer: KSerializer<List<WiFi>> = ListSerializer(WiFi.serializer())
}
