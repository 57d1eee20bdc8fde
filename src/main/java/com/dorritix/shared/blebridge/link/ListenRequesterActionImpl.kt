/*
 * Exposes a listen command as a stream of decoded notifications from one characteristic of a
 * peripheral, using the command, peripheral and characteristic held by the RequesterActionImpl
 * base. Errors while setting up the stream come back as a failed Result instead of being thrown.
 */
package com.dorritix.shared.blebridge.link

import com.diamondedge.logging.logging
import com.juul.kable.Peripheral
import com.dorritix.shared.analytics.AnalyticsBTEvent
import com.dorritix.shared.analytics.logBTEvent
import com.dorritix.shared.blebridge.commands.command.ListenCommand
import dev.gitlive.firebase.Firebase
import java.util.UUID
import kotlin.coroutines.coroutineContext
import kotlinx.coroutines.ensureActive
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.map
import kotlinx.datetime.Clock

internal class ListenRequesterActionImpl<Response, Cmd: ListenCommand<Response>>(command: Cmd, peripheral: Peripheral, serviceUuid: UUID)
    : RequesterActionImpl<Cmd>(command, peripheral, serviceUuid), ListenRequesterAction<Response, Cmd> {
    private val log = logging("ListenRequesterActionImpl(${command.name})")
    override suspend fun listen(): Result<Flow<Response>> {
        return try {
            val startTime = Clock.System.now()
            // The timer starts when listen() is called, so the logged time also covers any delay
            // before the caller starts collecting. Decode errors inside map only surface during
            // collection, so this try does not catch them.
            val flow = peripheral.observe(characteristic = characteristic, onSubscription = {
                Firebase.logBTEvent(AnalyticsBTEvent.Command(command.name), Clock.System.now() - startTime)
            }).map { bytes ->
                val result = command.decode(bytes)
                log.d { "New message $result" }
                result
            }
            Result.success(flow)
        } catch (e: Throwable) {
            coroutineContext.ensureActive()
            Result.failure(e)
        }
    }
}
