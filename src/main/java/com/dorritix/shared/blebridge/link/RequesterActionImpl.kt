/*
 * Shared base for peripheral actions that builds, once per instance, the Kable characteristic
 * reference addressed by the service UUID and the command's UUID as strings.
 */
package com.dorritix.shared.blebridge.link

import com.juul.kable.Peripheral
import com.juul.kable.characteristicOf
import com.dorritix.shared.blebridge.commands.command.ActionImpl
import com.dorritix.shared.blebridge.commands.command.Command
import java.util.UUID

abstract class RequesterActionImpl<Cmd: Command<*>>(
    command: Cmd,
    protected val peripheral: Peripheral,
    serviceUuid: UUID
): ActionImpl<Cmd>(command) {
    val characteristic = characteristicOf(
        service = serviceUuid.toString(),
        characteristic = command.uuid.toString()
    )
}
