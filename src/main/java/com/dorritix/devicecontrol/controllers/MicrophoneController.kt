/*
 * Controls auto-mute through ACTION_AUTO_MUTE_COMMANDS broadcasts. requestAutoMuteState asks for
 * the status and names ACTION_AUTO_MUTE_STATUS as the reply action. isAutoMuteEnabled reads the
 * reply, and setAutoMuteState sends the enable flag.
 */
package com.dorritix.devicecontrol.controllers

import android.content.Context
import android.content.Intent

object MicrophoneController {
    private const val ACTION_AUTO_MUTE_COMMANDS =
        "com.dorritix.wearhf.intent.action.AUTO_MUTE_COMMANDS"
    /**
     * The reply action is in a different namespace from the command action, so receivers must
     * filter on this exact string.
     */
    const val ACTION_AUTO_MUTE_STATUS =
        "com.dorritix.controlpanel.intent.action.AUTO_MUTE_STATUS"

    private const val EXTRA_STATUS =
        "com.dorritix.wearhf.intent.extra.STATUS"
    private const val EXTRA_GET_STATUS =
        "com.dorritix.wearhf.intent.extra.GET_STATUS"
    private const val EXTRA_ENABLE =
        "com.dorritix.wearhf.intent.extra.ENABLE"
    private const val EXTRA_RETURN_INTENT =
        "com.dorritix.wearhf.intent.extra.RETURN_INTENT"

    fun requestAutoMuteState(context: Context) {
        val intent = Intent(ACTION_AUTO_MUTE_COMMANDS).apply {
            putExtra(EXTRA_GET_STATUS, true)
            putExtra(EXTRA_RETURN_INTENT, ACTION_AUTO_MUTE_STATUS)
        }
        context.sendBroadcast(intent)
    }

    fun isAutoMuteEnabled(intent: Intent): Boolean {
        // A missing status extra reads as enabled, unlike the help-command reply, which defaults
        // to hidden.
        return if (intent.hasExtra(EXTRA_STATUS)) {
            intent.getBooleanExtra(EXTRA_STATUS, true)
        } else {
            true
        }
    }

    fun setAutoMuteState(context: Context, enable: Boolean) {
        val microphoneIntent = Intent(ACTION_AUTO_MUTE_COMMANDS).apply {
            putExtra(EXTRA_ENABLE, enable)
        }

        context.sendBroadcast(microphoneIntent)
    }
}
