/*
 * Reads a single WifiProtectionType value from its own characteristic, decoded with that type's
 * serializer; as a ReadCommand, it defaults to NONE.
 */
package com.dorritix.shared.blebridge.commands.command

import com.benasher44.uuid.uuidFrom
import com.dorritix.shared.domain.model.WifiProtectionType
import java.util.UUID
import kotlinx.serialization.KSerializer

class ReadCurrentWiFiProtection : ReadCommand<WifiProtectionType>("ReadCurrentWiFiProtection") {
    override val uuid: UUID = uuidFrom("2f038140-9180-4c05-b836-19db5770c91b")
    override val kSerializer: KSerializer<WifiProtectionType> = WifiProtectionType.serializer()
}
