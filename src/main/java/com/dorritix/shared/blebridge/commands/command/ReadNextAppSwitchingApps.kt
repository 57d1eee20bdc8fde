/*
 * Declares a ReadCommand bound to a fixed UUID whose result is a LongChunkedValue wrapping a list
 * of AppInfo that may be null.
 */
package com.dorritix.shared.blebridge.commands.command

import com.benasher44.uuid.uuidFrom
import com.dorritix.shared.domain.appswitch.AppInfo
import com.dorritix.shared.domain.model.LongChunkedValue
import java.util.UUID
import kotlinx.serialization.KSerializer
import kotlinx.serialization.builtins.ListSerializer
import kotlinx.serialization.builtins.nullable

class ReadNextAppSwitchingApps :
    ReadCommand<LongChunkedValue<List<AppInfo>?>>("ReadNextAppSwitchingApps") {
    override val uuid: UUID = uuidFrom("28c5c78f-943c-4714-a71a-81a6b5fc8bcf")
    /**
     * The list serializer is made nullable before it is wrapped, so a chunked reply may carry null
     * in place of a list.
     */
    override val kSerializer: KSerializer<LongChunkedValue<List<AppInfo>?>> =
        LongChunkedValue.serializer<List<AppInfo>?>(ListSerializer(AppInfo.serializer()).nullable)
}
