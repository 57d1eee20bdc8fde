/*
 * Declares a WriteCommand that sends a P2pConnectionType.SecondaryConnectionType under a fixed
 * UUID, encoded with that type's serializer. In place of the default NONE, it passes
 * EncryptionMode.IF_SUPPORTED up to the base class.
 */
package com.dorritix.shared.blebridge.commands.command

import com.benasher44.uuid.uuidFrom
import com.dorritix.shared.data.encryption.EncryptionMode
import com.dorritix.shared.domain.model.p2p.P2pConnectionType
import java.util.UUID
import kotlinx.serialization.KSerializer

class SetupSecondaryConnection :
    WriteCommand<P2pConnectionType.SecondaryConnectionType>("SetupSecondaryConnection", EncryptionMode.IF_SUPPORTED) {
    override val uuid: UUID = uuidFrom("a15de9c9-0652-4e2d-a3df-d14c08bbcfbd")
    override val kSerializer: KSerializer<P2pConnectionType.SecondaryConnectionType> =
        P2pConnectionType.SecondaryConnectionType.serializer()
}
