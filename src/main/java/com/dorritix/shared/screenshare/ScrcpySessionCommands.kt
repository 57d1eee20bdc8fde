package com.dorritix.shared.screenshare

import com.dorritix.shared.screenshare.model.ControlEvent

/**
 * Implementations carry input events into the running session.
 */
interface ScrcpySessionCommands {

    /**
     * Sends an input event command to the session
     */
    suspend fun send(controlEvent: ControlEvent)
}
