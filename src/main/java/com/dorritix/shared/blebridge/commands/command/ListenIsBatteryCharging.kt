/*
 * Receives Boolean notifications under the default NONE mode; like ListenIsDevicePluggedIn, it
 * differs from the other Boolean listens only in its UUID and name.
 */
package com.dorritix.shared.blebridge.commands.command

import com.benasher44.uuid.uuidFrom
import java.util.UUID
import kotlinx.serialization.KSerializer
import kotlinx.serialization.builtins.serializer

class ListenIsBatteryCharging : ListenCommand<Boolean>("ListenIsBatteryCharging") {
    override val uuid: UUID = uuidFrom("18066156-c5cc-482a-8193-f505201bc700")
    override val kSerializer: KSerializer<Boolean> = Boolean.serializer()
}
