/*
 * Declares a write command that sends a LocalizedDateTime, encoded with its generated serializer,
 * under a fixed UUID. It extends WriteCommandWithError directly, with GattWriteError.Basic as the
 * error type.
 */
package com.dorritix.shared.blebridge.commands.command

import com.benasher44.uuid.uuidFrom
import com.dorritix.shared.domain.model.LocalizedDateTime
import com.dorritix.shared.domain.model.errors.GattWriteError
import java.util.UUID
import kotlinx.serialization.KSerializer

class SendLocalizedDateTime :
    WriteCommandWithError<LocalizedDateTime, GattWriteError.Basic>("SendLocalizedDateTime") {
    override val uuid: UUID = uuidFrom("32fc0c49-4d25-4eaa-9661-8869fa42fc30")
    override val kSerializer: KSerializer<LocalizedDateTime> = LocalizedDateTime.serializer()
}
