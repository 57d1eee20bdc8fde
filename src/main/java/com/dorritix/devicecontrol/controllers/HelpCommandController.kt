/*
 * Asks for, reads and sets whether help commands are shown, by broadcasting
 * ACTION_SHOW_HELP_COMMANDS with either a status request or a visibility flag.
 */
package com.dorritix.devicecontrol.controllers

import android.content.Context
import android.content.Intent

object HelpCommandController {
    private const val ACTION_SHOW_HELP_COMMANDS =
        "com.dorritix.wearhf.intent.action.SHOW_HELP_COMMANDS"
    const val STATUS_SHOW_HELP_COMMANDS =
        "com.dorritix.wearhf.intent.status.SHOW_HELP_COMMANDS"
    private const val EXTRA_SHOW_HELP_GET_STATUS =
        "com.dorritix.wearhf.intent.extra.SHOW_HELP_GET_STATUS"
    private const val EXTRA_SHOW_HELP_VISIBLE =
        "com.dorritix.wearhf.intent.extra.SHOW_HELP_VISIBLE"

    fun requestHelpCommandVisibleState(context: Context) {
        val intent = Intent(ACTION_SHOW_HELP_COMMANDS).apply {
            // Unlike the dictation and auto-mute requests, this request names no return action.
            putExtra(EXTRA_SHOW_HELP_GET_STATUS, true)
        }
        context.sendBroadcast(intent)
    }

    fun isHelpCommandVisible(intent: Intent): Boolean {
        // A reply without the visibility extra reads as hidden.
        return if (intent.hasExtra(EXTRA_SHOW_HELP_VISIBLE)) {
            intent.getBooleanExtra(EXTRA_SHOW_HELP_VISIBLE, false)
        } else {
            false
        }
    }

    fun setIsHelpCommandVisible(context: Context, isVisible: Boolean) {
        val intent = Intent(ACTION_SHOW_HELP_COMMANDS).apply {
            // Only the flag is sent, without the get-status extra that
            // requestHelpCommandVisibleState adds.
            putExtra(EXTRA_SHOW_HELP_VISIBLE, isVisible)
        }
        context.sendBroadcast(intent)
    }
}
