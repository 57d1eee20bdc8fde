/*
 * Receives SignalStrength values as notifications, decoded with that type's serializer, under the
 * default NONE encryption mode.
 */
package com.dorritix.shared.blebridge.commands.command

import com.benasher44.uuid.uuidFrom
import com.dorritix.shared.domain.model.SignalStrength
import java.util.UUID
import kotlinx.serialization.KSerializer

class ListenWifiStrength : ListenCommand<SignalStrength>("ListenWifiStrength") {
    override val uuid: UUID = uuidFrom("b98c5f77-3184-46b3-b353-565b488da271")
    override val kSerializer: KSerializer<SignalStrength> = SignalStrength.serializer()
}
