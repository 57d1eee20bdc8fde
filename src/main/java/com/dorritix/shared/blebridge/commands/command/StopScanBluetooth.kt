/*
 * Declares a WriteCommand with a Unit payload under a fixed UUID, so the request holds no value of
 * its own, with the default NONE encryption.
 */
package com.dorritix.shared.blebridge.commands.command

import com.benasher44.uuid.uuidFrom
import java.util.UUID
import kotlinx.serialization.KSerializer
import kotlinx.serialization.builtins.serializer

class StopScanBluetooth : WriteCommand<Unit>("StopScanBluetooth") {
    override val uuid: UUID = uuidFrom("2e01557d-3634-45cb-8817-3ce258fe25e8")
    override val kSerializer: KSerializer<Unit> = Unit.serializer()
}
