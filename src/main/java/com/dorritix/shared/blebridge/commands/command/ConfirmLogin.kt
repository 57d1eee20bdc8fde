/*
 * Declares the login-confirmation write command, with a Unit payload and a fixed UUID, passing
 * only a name to WriteCommand.
 */
package com.dorritix.shared.blebridge.commands.command

import com.benasher44.uuid.uuidFrom
import java.util.UUID
import kotlinx.serialization.KSerializer
import kotlinx.serialization.serializer

/**
 * Confirms the login.
 */
class ConfirmLogin : WriteCommand<Unit>("ConfirmLogin") {
    override val uuid: UUID = uuidFrom("c1a0c5b2-2a3e-44e6-9c5f-7e3a9b1b2c44")
    override val kSerializer: KSerializer<Unit> = serializer<Unit>()
}
