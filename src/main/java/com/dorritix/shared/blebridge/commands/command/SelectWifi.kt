/*
 * Declares a write command, identified by a fixed UUID, that sends a String encoded with the
 * built-in String serializer and reports failures typed as GattWriteError.Wifi.
 */
package com.dorritix.shared.blebridge.commands.command

import com.benasher44.uuid.uuidFrom
import com.dorritix.shared.domain.model.errors.GattWriteError
import java.util.UUID
import kotlinx.serialization.KSerializer
import kotlinx.serialization.builtins.serializer

class SelectWifi : WriteCommandWithError<String, GattWriteError.Wifi>("SelectWifi") {
    override val uuid: UUID = uuidFrom("119cc194-b32c-4543-89f9-eb9bda371965")
    override val kSerializer: KSerializer<String> = String.serializer()
}
