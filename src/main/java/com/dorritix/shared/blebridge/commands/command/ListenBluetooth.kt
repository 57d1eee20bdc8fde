/*
 * Receives one BluetoothDevice per notification, unlike PairedDevices, which reads a whole list of
 * them at once.
 */
package com.dorritix.shared.blebridge.commands.command

import com.benasher44.uuid.uuidFrom
import com.dorritix.shared.domain.model.BluetoothDevice
import java.util.UUID
import kotlinx.serialization.KSerializer

class ListenBluetooth : ListenCommand<BluetoothDevice>("ListenBluetooth") {
    override val uuid: UUID = uuidFrom("c0209ed8-9b00-4bf2-a2c9-457fc042d100")
    override val kSerializer: KSerializer<BluetoothDevice> = BluetoothDevice.serializer()
}
