/*
 * Receives Boolean notifications; it is one of several Boolean listen commands here, each told
 * apart by its characteristic UUID and its name.
 */
package com.dorritix.shared.blebridge.commands.command

import com.benasher44.uuid.uuidFrom
import java.util.UUID
import kotlinx.serialization.KSerializer
import kotlinx.serialization.builtins.serializer

class ListenInternetConnection : ListenCommand<Boolean>("ListenInternetConnection") {
    override val uuid: UUID = uuidFrom("11d936df-6eab-4d5c-9f31-f2811176345f")
    override val kSerializer: KSerializer<Boolean> = Boolean.serializer()
}
