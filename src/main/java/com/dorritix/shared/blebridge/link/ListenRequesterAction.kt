/*
 * Adds to a requester action a way to start listening for a command's responses as a flow, or
 * fail.
 */
package com.dorritix.shared.blebridge.link

import com.dorritix.shared.blebridge.commands.command.ListenCommand
import kotlinx.coroutines.flow.Flow

interface ListenRequesterAction<Response, Cmd: ListenCommand<Response>>: RequesterAction<Cmd> {
    suspend fun listen(): Result<Flow<Response>>
}
