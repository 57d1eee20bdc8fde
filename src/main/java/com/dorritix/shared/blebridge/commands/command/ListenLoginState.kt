/*
 * Receives LoginState notifications with encryption mode IF_SUPPORTED; it is the only listen
 * command here that asks for more than the default NONE.
 */
package com.dorritix.shared.blebridge.commands.command

import com.benasher44.uuid.uuidFrom
import com.dorritix.shared.data.encryption.EncryptionMode
import com.dorritix.shared.domain.model.login.LoginState
import java.util.UUID
import kotlinx.serialization.KSerializer

class ListenLoginState : ListenCommand<LoginState>("ListenLoginState", EncryptionMode.IF_SUPPORTED) {
    override val uuid: UUID = uuidFrom("cb96c937-96d2-439b-b94e-4a28d8255ecf")
    override val kSerializer: KSerializer<LoginState> = LoginState.serializer()
}
