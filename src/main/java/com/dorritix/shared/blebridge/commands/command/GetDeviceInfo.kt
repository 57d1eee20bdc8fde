/*
 * Declares the read command whose payload decodes into DeviceInfo.
 */
package com.dorritix.shared.blebridge.commands.command

import com.benasher44.uuid.uuidFrom
import com.dorritix.shared.domain.model.DeviceInfo
import java.util.UUID
import kotlinx.serialization.KSerializer
import kotlinx.serialization.serializer

/**
 * Get device info
 */
class GetDeviceInfo : ReadCommand<DeviceInfo>("GetDeviceInfo") {

    override val uuid: UUID = uuidFrom("f242e7f6-a9c1-4f52-9b3e-7c61d73d5dff")
    /**
     * commandJson ignores unknown keys, so extra fields in the headset's reply do not make
     * decoding fail.
     */
    override val kSerializer: KSerializer<DeviceInfo> =
        serializer<DeviceInfo>()
}
