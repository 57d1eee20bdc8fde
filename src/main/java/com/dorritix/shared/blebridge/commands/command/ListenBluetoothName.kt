/*
 * Receives String notifications on its own characteristic, decoded with String's built-in
 * serializer, under the default NONE mode.
 */
package com.dorritix.shared.blebridge.commands.command

import com.benasher44.uuid.uuidFrom
import java.util.UUID
import kotlinx.serialization.KSerializer
import kotlinx.serialization.builtins.serializer

class ListenBluetoothName : ListenCommand<String>("ListenBluetoothName") {
    override val uuid: UUID = uuidFrom("0116afb0-ab33-4353-8c00-45cf6a892851")
    override val kSerializer: KSerializer<String> = String.serializer()
}
