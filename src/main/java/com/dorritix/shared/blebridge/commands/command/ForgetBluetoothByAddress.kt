/*
 * Declares the write command that forgets a Bluetooth device by address, with failures typed as
 * GattWriteError.Headset.
 */
package com.dorritix.shared.blebridge.commands.command

import com.benasher44.uuid.uuidFrom
import com.dorritix.shared.domain.model.errors.GattWriteError
import java.util.UUID
import kotlinx.serialization.KSerializer
import kotlinx.serialization.serializer

/**
 * Forgets the Bluetooth device by address.
 */
class ForgetBluetoothByAddress : WriteCommandWithError<String, GattWriteError.Headset>("ForgetBluetoothByAddress") {
    override val uuid: UUID = uuidFrom("2d9be2b8-c1ef-4213-9655-3df416ceab81")
    /**
     * A bare String serializes to a quoted JSON string, not to an object.
     */
    override val kSerializer: KSerializer<String> =
        serializer<String>()
}
