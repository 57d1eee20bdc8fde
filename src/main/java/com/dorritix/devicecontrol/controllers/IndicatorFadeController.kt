/*
 * Gets and sets the fade offset of indicators through broadcasts. requestFadeOutTime asks for the
 * offset, getFadeOutTime reads it from the reply, and setFadeOutTime sends a new value.
 */
package com.dorritix.devicecontrol.controllers

import android.content.Context
import android.content.Intent

object IndicatorFadeController {
    private const val ACTION_GET_WEARML_FADE_OFFSET =
        "com.dorritix.wearhf.intent.action.GET_WEARML_FADE_OFFSET"
    const val ACTION_RETURN_WEARML_FADE_OFFSET =
        "com.dorritix.wearhf.intent.action.RETURN_WEARML_FADE_OFFSET"
    private const val EXTRA_WEARML_FADE_OFFSET =
        "com.dorritix.wearhf.intent.extra.WEARML_FADE_OFFSET"

    private const val ACTION_SET_WEARML_FADE_OFFSET =
        "com.dorritix.wearhf.intent.action.SET_WEARML_FADE_OFFSET"

    const val DEFAULT_FADE_SECONDS = -1

    fun requestFadeOutTime(context: Context) {
        val intent = Intent(ACTION_GET_WEARML_FADE_OFFSET)
        context.sendBroadcast(intent)
    }

    fun getFadeOutTime(intent: Intent): Int? {
        return if (intent.hasExtra(EXTRA_WEARML_FADE_OFFSET)) {
            // The returned value is divided by 1000 using integer division; for example, 5000
            // gives 5 and 1500 gives 1.
            intent.getIntExtra(EXTRA_WEARML_FADE_OFFSET, DEFAULT_FADE_SECONDS) / 1000
        } else {
            null
        }
    }

    fun setFadeOutTime(context: Context, fadeOutTime: Int) {
        val intent = Intent(ACTION_SET_WEARML_FADE_OFFSET).apply {
            // The value is put unchanged; only the reading side divides by 1000.
            putExtra(EXTRA_WEARML_FADE_OFFSET, fadeOutTime)
        }

        context.sendBroadcast(intent)
    }
}
