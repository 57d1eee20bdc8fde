/*
 * Declares a listen command, identified by a fixed UUID, whose payloads are decoded into
 * BluetoothDevice values with that class's generated serializer.
 */
package com.dorritix.shared.blebridge.commands.command

import com.benasher44.uuid.uuidFrom
import com.dorritix.shared.domain.model.BluetoothDevice
import java.util.UUID
import kotlinx.serialization.KSerializer

class ScanBluetooth : ListenCommand<BluetoothDevice>("ScanBluetooth") {
    override val uuid: UUID = uuidFrom("7a5db079-20e3-4a81-baad-ab5c2e1fb762")
    override val kSerializer: KSerializer<BluetoothDevice> = BluetoothDevice.serializer()
}
