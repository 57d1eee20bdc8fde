/*
 * Declares the write contract for commands with typed errors: a suspending write that yields
 * Success(Unit) or a Failure carrying the command's GattWriteError subtype.
 */
package com.dorritix.shared.blebridge.link

import com.dorritix.shared.blebridge.commands.command.WriteCommandWithError
import com.dorritix.shared.domain.model.errors.Either
import com.dorritix.shared.domain.model.errors.GattWriteError

/**
 * Writes a value to the characteristic
 */
interface WriteRequesterActionWithError<Request, Error : GattWriteError, Cmd : WriteCommandWithError<Request, Error>> :
    RequesterAction<Cmd> {
    suspend fun write(request: Request): Either<Error, Unit>
}
