/*
 * Reads one value from the command's characteristic, logs the elapsed read time to analytics and
 * decodes the bytes with the command. When decoding throws and a fallback was supplied, the raw
 * bytes go to the fallback instead. Any error becomes a failed Result unless the coroutine has
 * been cancelled.
 */
package com.dorritix.shared.blebridge.link

import com.diamondedge.logging.logging
import com.juul.kable.Peripheral
import com.dorritix.shared.analytics.AnalyticsBTEvent
import com.dorritix.shared.analytics.logBTEvent
import com.dorritix.shared.blebridge.commands.command.ReadCommand
import dev.gitlive.firebase.Firebase
import java.util.UUID
import kotlin.coroutines.coroutineContext
import kotlinx.coroutines.ensureActive
import kotlinx.datetime.Clock

internal class ReadRequesterActionImpl<Response, Cmd: ReadCommand<Response>>(
    command: Cmd,
    peripheral: Peripheral,
    serviceUuid: UUID,
    private val fallback: (suspend (ByteArray) -> Response)? = null
) : RequesterActionImpl<Cmd>(command, peripheral, serviceUuid), ReadRequesterAction<Response, Cmd> {
    override suspend fun read(): Result<Response> {
        return try {
            val startTime = Clock.System.now()
            val bytes = peripheral.read(characteristic)
            Firebase.logBTEvent(AnalyticsBTEvent.Command(command.name), Clock.System.now() - startTime)
            log.d {"Received a read command ${bytes.decodeToString()}"}
            // If no fallback was given, or the fallback returns null, the original decode error is
            // rethrown and reaches the outer catch.
            val decoded = try {
                command.decode(bytes)
            } catch (e: Throwable) {
                log.e {  "Unable to decode response ${bytes.decodeToString()}" }
                if (fallback != null) {
                    log.i {"Attempting to recover with fallback"}
                    fallback(bytes).also {
                        log.i {"Fallback has completed successfully"}
                    } ?: throw e
                } else throw e
            }
            log.d { "Successfully decoded a command ${bytes.decodeToString()} with result: $decoded" }
            Result.success(decoded)
        } catch (e: Throwable) {
            // Rethrows if this coroutine was cancelled, so cancellation is not reported as an
            // ordinary read failure.
            coroutineContext.ensureActive()
            Result.failure(e)
        }
    }

    companion object {
        private val log = logging()
    }
}
