/*
 * Declares a write command that sends a String under a fixed UUID and types its failures as
 * GattWriteError.Headset, not the GattWriteError.Basic that WriteCommand fixes.
 */
package com.dorritix.shared.blebridge.commands.command

import com.benasher44.uuid.uuidFrom
import com.dorritix.shared.domain.model.errors.GattWriteError
import java.util.UUID
import kotlinx.serialization.KSerializer
import kotlinx.serialization.builtins.serializer

class SelectBluetoothByAddress :
    WriteCommandWithError<String, GattWriteError.Headset>(
        "SelectBluetoothByAddress"
    ) {
    override val uuid: UUID = uuidFrom("bcb58060-463d-4cbe-85a8-570de8cfe4bd")
    override val kSerializer: KSerializer<String> = String.serializer()
}
