/*
 * Encodes a request through its command, sends it to the characteristic as an acknowledged write,
 * and reports the outcome as an Either instead of throwing. Successful writes are timed, and the
 * duration is logged as an analytics event under the command's name; failures become a
 * GattWriteError chosen from the exception's status code.
 */
package com.dorritix.shared.blebridge.link

import com.diamondedge.logging.KmLog
import com.diamondedge.logging.KmLogging
import com.diamondedge.logging.logging
import com.juul.kable.Peripheral
import com.juul.kable.WriteType
import com.dorritix.shared.analytics.AnalyticsBTEvent
import com.dorritix.shared.analytics.logBTEvent
import com.dorritix.shared.blebridge.commands.command.WriteCommandWithError
import com.dorritix.shared.blebridge.getStatusCode
import com.dorritix.shared.domain.model.errors.Either
import com.dorritix.shared.domain.model.errors.GattWriteError
import dev.gitlive.firebase.Firebase
import java.util.UUID
import kotlin.coroutines.coroutineContext
import kotlin.time.measureTime
import kotlinx.coroutines.ensureActive

/**
 * Writes data to peripheral. Captures any errors during the write and logs successful writes.
 */
internal open class WriteRequesterActionImpl<Request, E : GattWriteError, Cmd : WriteCommandWithError<Request, E>>(
    command: Cmd,
    peripheral: Peripheral,
    serviceUuid: UUID
) : RequesterActionImpl<Cmd>(command, peripheral, serviceUuid), WriteRequesterActionWithError<Request, E, Cmd> {

    private val log = logging("WriteRequesterActionImpl(${command.name})")

    override suspend fun write(
        request: Request
    ): Either<E, Unit> {
        log.d { "Performing a write: $request" }
        // Encoding runs outside the try, so an exception from encode reaches the caller instead of
        // becoming a Failure.
        val data = command.encode(request)
        return try {
            val duration = measureTime {
                // WithResponse waits for the peripheral's acknowledgement, so the measured
                // duration covers the round trip and a rejected write surfaces as an exception
                // here.
                peripheral.write(characteristic, data, WriteType.WithResponse)
            }
            Firebase.logBTEvent(AnalyticsBTEvent.Command(command.name), duration)
            log.d { "Write successful: $request" }
            Either.Success(Unit)
        } catch (e: Throwable) {
            // Rethrows cancellation when the coroutine is no longer active, so a cancelled write
            // is not reported as a GATT failure.
            coroutineContext.ensureActive()

            val statusCode = e.getStatusCode()
            val readAsError = GattWriteError.getGenericCommanderError(statusCode) as E
            log.d { "Write failed with ${e.message} Status Code: $statusCode Error: $readAsError" }

            Either.Failure(readAsError)
        }
    }
}
