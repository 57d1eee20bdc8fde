/*
 * Declares a ReadCommand for a Boolean value bound to IS_AUTH_UUID and decoded with the built-in
 * kotlinx.serialization Boolean serializer.
 */
package com.dorritix.shared.blebridge.commands.command

import com.dorritix.shared.blebridge.IS_AUTH_UUID
import java.util.UUID
import kotlinx.serialization.KSerializer
import kotlinx.serialization.builtins.serializer

class ReadIsAuthenticated : ReadCommand<Boolean>("ReadIsAuthenticated") {
    override val uuid: UUID = IS_AUTH_UUID
    override val kSerializer: KSerializer<Boolean> = Boolean.serializer()
}
