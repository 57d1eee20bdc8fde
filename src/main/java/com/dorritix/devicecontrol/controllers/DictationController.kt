/*
 * Queries and changes the dictation mode through broadcasts. requestDictationMode asks for the
 * current mode and names ACTION_DICTATION_STATE as the reply action. getDictationModeFromIntent
 * reads the mode id from such a reply, and setDictationMode broadcasts a new mode id.
 */
package com.dorritix.devicecontrol.controllers

import android.content.Context
import android.content.Intent

object DictationController {
    enum class DictationMode(val id: String) {
        CLOUD("dictation_cloud"),
        LOCAL("dictation_local")
        ;

        companion object{
            /**
             * Returns null both for a null id and for an id that matches no constant, so callers
             * cannot tell the two cases apart.
             */
            fun fromId(id: String?): DictationMode? {
                return id?.let{id2 ->
                    values().find { it.id == id2 }
                }
            }
        }
    }

    private const val ACTION_DICTATION_MODE =
        "com.dorritix.wearhf.intent.action.DICTATION_MODE"
    const val ACTION_DICTATION_STATE =
        "com.dorritix.wearhf.intent.action.DICTATION_MODE_STATE"
    private const val EXTRA_GET_MODE =
        "com.dorritix.wearhf.intent.extra.GET_MODE"
    private const val EXTRA_MODE =
        "com.dorritix.wearhf.intent.extra.MODE"
    private const val EXTRA_RETURN_INTENT =
        "com.dorritix.wearhf.intent.extra.RETURN_INTENT"

    fun requestDictationMode(context: Context) {
        val intent = Intent(ACTION_DICTATION_MODE).apply {
            putExtra(EXTRA_GET_MODE, true)
            putExtra(EXTRA_RETURN_INTENT, ACTION_DICTATION_STATE)
        }
        context.sendBroadcast(intent)
    }

    fun getDictationModeFromIntent(intent: Intent): DictationMode? {
        return DictationMode.fromId(intent.getStringExtra(EXTRA_MODE))
    }

    fun setDictationMode(context: Context, mode: DictationMode) {
        val intent = Intent(ACTION_DICTATION_MODE).apply {
            // Only the mode id is put, without the get-mode flag or a return action.
            putExtra(EXTRA_MODE, mode.id)
        }
        context.sendBroadcast(intent)
    }
}
