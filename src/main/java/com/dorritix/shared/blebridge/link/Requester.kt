/*
 * Binds one Kable peripheral and one GATT service UUID so subclasses can turn command definitions
 * into executable actions. Each builder method wraps a command in a write, read or listen
 * implementation that shares this peripheral and service, and hands it to the inherited register
 * call. The IfAvailable variants first check the connected peripheral's discovered services
 * through hasCommand, and create no action when the characteristic is absent.
 */
package com.dorritix.shared.blebridge.link

import com.juul.kable.Peripheral
import com.dorritix.shared.blebridge.commands.command.ActionBase
import com.dorritix.shared.blebridge.commands.command.Command
import com.dorritix.shared.blebridge.commands.command.ListenCommand
import com.dorritix.shared.blebridge.commands.command.ReadCommand
import com.dorritix.shared.blebridge.commands.command.WriteCommandWithError
import com.dorritix.shared.domain.model.errors.GattWriteError
import java.util.UUID

/**
 * Useable abstraction over the peripheral and service uuid.
 * Provides methods to build command requesters
 */
abstract class Requester(
    private val peripheral: Peripheral,
    private val serviceUuid: UUID
) : ActionBase<RequesterAction<*>>() {

    protected fun <Request, E : GattWriteError, Cmd : WriteCommandWithError<Request, E>> write(
        command: Cmd
    ) = register<RequesterAction<*>, WriteRequesterActionWithError<Request, E, Cmd>>(
        WriteRequesterActionImpl(command, peripheral, serviceUuid)
    )

    protected fun <Response, Cmd : ReadCommand<Response>> read(
        command: Cmd,
        fallback: (suspend (ByteArray) -> Response)? = null
    ) = register<RequesterAction<*>, ReadRequesterAction<Response, Cmd>>(
        ReadRequesterActionImpl(
            command,
            peripheral,
            serviceUuid,
            fallback
        )
    )

    protected fun <Response, Cmd : ReadCommand<Response>> readIfAvailable(
        command: Cmd,
        fallback: (suspend (ByteArray) -> Response)? = null
    ): ReadRequesterAction<Response, Cmd>? {
        // Null means the characteristic is not offered, so no action is created or registered and
        // callers must handle the missing feature.
        if(hasCommand(command)) return read(command, fallback)
        return null
    }

    protected fun <Response, Cmd : ListenCommand<Response>> listen(
        command: Cmd
    ) = register<RequesterAction<*>, ListenRequesterAction<Response, Cmd>>(
        ListenRequesterActionImpl(
            command,
            peripheral,
            serviceUuid
        )
    )

    protected fun <Response, Cmd : ListenCommand<Response>> listenIfAvailable(
        command: Cmd
    ): ListenRequesterAction<Response, Cmd>? {
        if(hasCommand(command)) return listen(command)
        return null
    }

    /**
     * Requires discovered services: a null services list throws at the !!, and a peripheral
     * without this service throws IllegalStateException instead of returning false. Returns true
     * when any characteristic's UUID equals the command's.
     */
    fun hasCommand(command: Command<*>): Boolean {
        val service = peripheral.services!!.firstOrNull { it.serviceUuid == serviceUuid }
            ?: error("Connected to a Peripheral with a different $serviceUuid")

        return service.characteristics.firstOrNull { it.characteristicUuid == command.uuid } != null
    }
}
