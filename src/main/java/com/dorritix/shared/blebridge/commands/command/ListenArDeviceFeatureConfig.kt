/*
 * Receives ARDeviceFeatureConfig values as notifications, decoded with that class's serializer;
 * its name string keeps the class's own casing of Ar.
 */
package com.dorritix.shared.blebridge.commands.command

import com.benasher44.uuid.uuidFrom
import com.dorritix.shared.domain.model.ARDeviceFeatureConfig
import java.util.UUID
import kotlinx.serialization.KSerializer

class ListenArDeviceFeatureConfig : ListenCommand<ARDeviceFeatureConfig>("ListenArDeviceFeatureConfig") {
    override val uuid: UUID = uuidFrom("821fa43f-bf64-417e-8377-231b90ccaca5")
    override val kSerializer: KSerializer<ARDeviceFeatureConfig> = ARDeviceFeatureConfig.serializer()
}
