/*
 * Writes a String to its own characteristic; as a WriteCommandWithError, the errors it can report
 * are typed GattWriteError.Wifi.
 */
package com.dorritix.shared.blebridge.commands.command

import com.benasher44.uuid.uuidFrom
import com.dorritix.shared.domain.model.errors.GattWriteError
import java.util.UUID
import kotlinx.serialization.KSerializer
import kotlinx.serialization.builtins.serializer

class ForgetWiFi : WriteCommandWithError<String, GattWriteError.Wifi>("ForgetWiFi") {
    override val uuid: UUID = uuidFrom("4f0a44f9-2c37-4dee-b221-85c10e3dbb6f")
    override val kSerializer: KSerializer<String> = String.serializer()
}
