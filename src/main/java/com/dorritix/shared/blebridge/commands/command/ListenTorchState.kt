/*
 * Receives TorchState values, decoded by constant name through that enum's serializer, with the
 * default NONE mode.
 */
package com.dorritix.shared.blebridge.commands.command

import com.benasher44.uuid.uuidFrom
import com.dorritix.common.TorchState
import java.util.UUID
import kotlinx.serialization.KSerializer

class ListenTorchState : ListenCommand<TorchState>("ListenTorchState") {
    override val uuid: UUID = uuidFrom("e82416cf-101f-47f7-bdf0-d5216361e3dc")
    override val kSerializer: KSerializer<TorchState> = TorchState.serializer()
}
