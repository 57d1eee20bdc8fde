/*
 * Declares a WriteCommand that sends a StartLoginPayload under a fixed UUID, encoded with its
 * serializer. It passes EncryptionMode.IF_SUPPORTED to the base class in place of the default
 * NONE.
 */
package com.dorritix.shared.blebridge.commands.command

import com.benasher44.uuid.uuidFrom
import com.dorritix.shared.data.encryption.EncryptionMode
import com.dorritix.shared.domain.model.login.StartLoginPayload
import java.util.UUID
import kotlinx.serialization.KSerializer

class StartLogin : WriteCommand<StartLoginPayload>("StartLogin", EncryptionMode.IF_SUPPORTED) {

    override val uuid: UUID = uuidFrom("9d6f1c14-6d8e-4b51-9c3d-8c5a3c1a9b21")

    override val kSerializer: KSerializer<StartLoginPayload> = StartLoginPayload.serializer()

}
