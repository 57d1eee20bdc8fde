/*
 * Receives ARDeviceIP values as notifications on its own characteristic, decoded with that class's
 * serializer, under the default NONE mode.
 */
package com.dorritix.shared.blebridge.commands.command

import com.benasher44.uuid.uuidFrom
import com.dorritix.shared.domain.model.ARDeviceIP
import java.util.UUID
import kotlinx.serialization.KSerializer

class ListenARDeviceIP : ListenCommand<ARDeviceIP>("ListenARDeviceIP") {
    override val uuid: UUID = uuidFrom("f1b389d2-9673-487c-b8ae-54d1fbd6a415")
    override val kSerializer: KSerializer<ARDeviceIP> = ARDeviceIP.serializer()
}
