/*
 * Requests, reads and sets another component's noise-cancellation mode through broadcast intents
 * carrying string ids. requestNoiseCancellationMode sends a bare query. getNoiseCancellationMode
 * turns a received intent's id extra back into an enum value. setNoiseCancellationMode broadcasts
 * the chosen mode's id.
 */
package com.dorritix.devicecontrol.controllers

import android.content.Context
import android.content.Intent
import com.diamondedge.logging.logging

object NoiseCancellationController {
    private val log = logging()
    private const val ACTION_GET_NOISE_CANCELLATION_MODE = "com.dorritix.wearhf.intent.action.GET_NOISE_CANCELLATION_MODE"
    private const val ACTION_SET_NOISE_CANCELLATION_MODE = "com.dorritix.wearhf.intent.action.SET_NOISE_CANCELLATION_MODE"
    /**
     * Public so receivers can register for this action.
     */
    const val ACTION_RETURN_NOISE_CANCELLATION_MODE = "com.dorritix.wearhf.intent.action.RETURN_NOISE_CANCELLATION_MODE"
    private const val EXTRA_NOISE_CANCELLATION_MODE = "com.dorritix.wearhf.intent.extra.NOISE_CANCELLATION_MODE"

    fun requestNoiseCancellationMode(context: Context) {
        context.sendBroadcast(Intent(ACTION_GET_NOISE_CANCELLATION_MODE))
    }

    fun getNoiseCancellationMode(intent: Intent): NoiseCancellationMode? {
        val id = intent.getStringExtra(EXTRA_NOISE_CANCELLATION_MODE)
        // Returns null when the extra is absent or holds an id no entry matches; for example,
        // "medium" gives null.
        return NoiseCancellationMode.fromId(id)
    }

    fun setNoiseCancellationMode(
        context: Context,
        mode: NoiseCancellationMode,
    ) {
        log.info { "Setting noise cancellation mode to $mode" }
        context.sendBroadcast(
            Intent(ACTION_SET_NOISE_CANCELLATION_MODE).apply {
                putExtra(EXTRA_NOISE_CANCELLATION_MODE, mode.id)
            },
        )
    }

    enum class NoiseCancellationMode(
        val id: String,
    ) {
        /**
         * The id strings, not the enum names, travel in the broadcast: renaming an entry leaves
         * the exchanged value unchanged, while changing an id stops fromId from matching what the
         * other side sends.
         */
        AUTO("auto"),
        LOW("low_noise"),
        HIGH("high_noise"),
        ;

        companion object {
            fun fromId(id: String?): NoiseCancellationMode? =
                if (id == null) {
                    null
                } else {
                    entries.firstOrNull { it.id == id }
                }
        }
    }
}
