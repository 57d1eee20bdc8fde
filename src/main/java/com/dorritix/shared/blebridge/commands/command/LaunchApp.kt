/*
 * Writes a String to its own characteristic; as a WriteCommandWithError, its failures are typed
 * GattWriteError.AppSwitch.
 */
package com.dorritix.shared.blebridge.commands.command

import com.benasher44.uuid.uuidFrom
import com.dorritix.shared.domain.model.errors.GattWriteError
import java.util.UUID
import kotlinx.serialization.KSerializer
import kotlinx.serialization.builtins.serializer

class LaunchApp : WriteCommandWithError<String, GattWriteError.AppSwitch>("LaunchApp") {
    override val uuid: UUID = uuidFrom("3becc345-276b-4c32-bd3c-f203f1c8a265")
    override val kSerializer: KSerializer<String> = String.serializer()
}
