/*
 * Requester action that performs one read and returns the decoded response or failure.
 */
package com.dorritix.shared.blebridge.link

import com.dorritix.shared.blebridge.commands.command.ReadCommand

interface ReadRequesterAction<Response, Cmd : ReadCommand<Response>> : RequesterAction<Cmd>{
    suspend fun read(): Result<Response>
}
