/*
 * Declares a WriteCommand with a Unit payload under a fixed UUID, so the request holds no value of
 * its own, with the default NONE encryption.
 */
package com.dorritix.shared.blebridge.commands.command

import com.benasher44.uuid.uuidFrom
import java.util.UUID
import kotlinx.serialization.KSerializer
import kotlinx.serialization.builtins.serializer

class StartScanBluetooth : WriteCommand<Unit>("StartScanBluetooth") {
    override val uuid: UUID = uuidFrom("7936255b-e943-49d7-a378-c68c394a0994")
    override val kSerializer: KSerializer<Unit> = Unit.serializer()
}
