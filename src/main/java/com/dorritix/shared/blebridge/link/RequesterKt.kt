@file:JvmName("RequesterKt")

package com.dorritix.shared.blebridge.link

import com.dorritix.shared.blebridge.commands.command.ListenCommand
import com.dorritix.shared.blebridge.commands.command.ReadCommand
import com.dorritix.shared.blebridge.commands.command.WriteCommandWithError
import com.dorritix.shared.domain.model.errors.Either
import com.dorritix.shared.domain.model.errors.GattWriteError
import kotlinx.coroutines.flow.Flow

/**
 * Makes a write request to the underlying characteristic.
 */
suspend inline operator fun <Request, E : GattWriteError, Cmd : WriteCommandWithError<Request, E>> WriteRequesterActionWithError<Request, E, Cmd>.invoke(
    request: Request
): Either<E, Unit> = write(request)

/**
 * Invokes a read request on the underlying characteristic.
 */
suspend inline operator fun <Response, Cmd : ReadCommand<Response>> ReadRequesterAction<Response, Cmd>.invoke(): Result<Response> =
    read()

/**
 * Invokes a listen request on the underlying characteristic.
 */
suspend inline operator fun <Response, Cmd : ListenCommand<Response>> ListenRequesterAction<Response, Cmd>.invoke(): Result<Flow<Response>> =
    listen()
