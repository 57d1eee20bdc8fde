/*
 * Receives an AppInfo for each notification on its own characteristic, decoded with AppInfo's
 * serializer, under the default NONE mode.
 */
package com.dorritix.shared.blebridge.commands.command

import com.benasher44.uuid.uuidFrom
import com.dorritix.shared.domain.appswitch.AppInfo
import java.util.UUID
import kotlinx.serialization.KSerializer

class ListenForegroundApp : ListenCommand<AppInfo>("ListenForegroundApp") {
    override val uuid: UUID = uuidFrom("c5dcae3e-a1a6-49a6-b3c4-ff7ccae07c03")
    override val kSerializer: KSerializer<AppInfo> = AppInfo.serializer()
}
