/*
 * Reads a list of BluetoothDevice in one read, where ListenBluetooth gets one device per
 * notification; ListSerializer wraps the element serializer.
 */
package com.dorritix.shared.blebridge.commands.command

import com.benasher44.uuid.uuidFrom
import com.dorritix.shared.domain.model.BluetoothDevice
import java.util.UUID
import kotlinx.serialization.KSerializer
import kotlinx.serialization.builtins.ListSerializer

class PairedDevices : ReadCommand<List<BluetoothDevice>>("PairedDevices") {
    override val uuid: UUID = uuidFrom("ff8bf533-1c52-40cf-9ddd-ff60d350569a")
    override val kSerializer: KSerializer<List<BluetoothDevice>> = ListSerializer(BluetoothDevice.serializer())
}
