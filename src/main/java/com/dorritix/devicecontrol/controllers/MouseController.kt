/*
 * Toggles and queries a mouse-command feature in another component through broadcast intents.
 * Every broadcast sent here carries the status-request flag. isMouseEnabled reads the enabled flag
 * from whatever intent the caller receives in reply.
 */
package com.dorritix.devicecontrol.controllers

import android.content.Context
import android.content.Intent

object MouseController {
    private const val ACTION_MOUSE_COMMANDS = "com.dorritix.wearhf.intent.action.MOUSE_COMMANDS"
    private const val EXTRA_MOUSE_ENABLED = "com.dorritix.wearhf.intent.extra.MOUSE_ENABLED"
    private const val EXTRA_MOUSE_GET_STATUS = "com.dorritix.wearhf.intent.extra.MOUSE_GET_STATUS"

    const val STATUS_MOUSE_COMMANDS = "com.dorritix.wearhf.intent.status.MOUSE_COMMANDS"

    fun requestMouseState(context: Context) {
        context.sendBroadcast(
            Intent(ACTION_MOUSE_COMMANDS)
                .apply { putExtra(EXTRA_MOUSE_GET_STATUS, true) },
        )
    }

    /**
     * A missing extra reads as disabled, the same as an explicit false.
     */
    fun isMouseEnabled(intent: Intent): Boolean =
        if (intent.hasExtra(EXTRA_MOUSE_ENABLED)) {
            intent.getBooleanExtra(EXTRA_MOUSE_ENABLED, false)
        } else {
            false
        }

    fun setMouseState(
        context: Context,
        state: Boolean,
    ) {
        context.sendBroadcast(
            Intent(ACTION_MOUSE_COMMANDS).apply {
                putExtra(EXTRA_MOUSE_ENABLED, state)
                // The status flag rides along with the new state, so one broadcast both changes
                // the setting and asks for confirmation.
                putExtra(EXTRA_MOUSE_GET_STATUS, true)
            },
        )
    }
}
