/*
 * Receives a String with each notification, decoded by nothing more than String's serializer,
 * under encryption mode NONE.
 */
package com.dorritix.shared.blebridge.commands.command

import com.benasher44.uuid.uuidFrom
import java.util.UUID
import kotlinx.serialization.KSerializer
import kotlinx.serialization.builtins.serializer

class ListenWiFiDirectAddress : ListenCommand<String>("ListenWiFiDirectAddress") {
    override val uuid: UUID = uuidFrom("fa09ef67-ee7e-47ba-8dfc-2751dffd1148")
    override val kSerializer: KSerializer<String> = String.serializer()
}
