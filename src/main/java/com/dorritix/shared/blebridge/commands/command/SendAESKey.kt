/*
 * Declares a write command that sends a String wrapped in LongChunkedValue under a fixed UUID,
 * with failures typed as GattWriteError.Basic.
 */
package com.dorritix.shared.blebridge.commands.command

import com.benasher44.uuid.uuidFrom
import com.dorritix.shared.domain.model.LongChunkedValue
import com.dorritix.shared.domain.model.errors.GattWriteError
import java.util.UUID
import kotlinx.serialization.KSerializer
import kotlinx.serialization.builtins.serializer

class SendAESKey :
    WriteCommandWithError<LongChunkedValue<String>, GattWriteError.Basic>("SendAESKey") {
    override val uuid: UUID = uuidFrom("33ac8d32-ee9a-4bee-bab1-c7662aea9c27")
    /**
     * The String serializer is given to LongChunkedValue as the serializer for the wrapped value.
     */
    override val kSerializer: KSerializer<LongChunkedValue<String>> =
        LongChunkedValue.serializer<String>(String.serializer())
}
