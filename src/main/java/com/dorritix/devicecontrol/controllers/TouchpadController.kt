/*
 * Reads and writes the touchpad on/off state, kept as "1" or "0" in a system property. Both
 * methods first check Environment.isTouchpadSupported: on unsupported devices the getter reports
 * false and the setter only logs a warning.
 */
@file:Suppress("INVISIBLE_MEMBER", "INVISIBLE_REFERENCE")

package com.dorritix.devicecontrol.controllers

import android.os.SystemProperties
import com.diamondedge.logging.KmLogging
import com.diamondedge.logging.logging
import com.dorritix.common.Environment
import com.dorritix.common.isTouchpadSupported

/**
 * Users can disable the touchpad. The state is kept in a system property.
 */
object TouchpadController {

    private const val TOUCHPAD_PROPERTY = "persist.sys.tpswitch"

    fun getIsTouchpadEnabled(): Boolean {
        if (!Environment.isTouchpadSupported()) return false

        return try {
            // An unset property falls back to "1", so the touchpad counts as enabled until a value
            // is written; any other value reads as disabled.
            SystemProperties.get(TOUCHPAD_PROPERTY, "1") == "1"
        } catch (ex: Exception) {
            if (KmLogging.isLoggingError)
                log.errorApi(log.tagName, "Error getting touchpad state", ex)
            // A failed read reports the touchpad as disabled, the same as unsupported hardware.
            false
        }
    }

    private val log = logging()

    /**
     * Disables/Enables the Touchpad.
     * @param enabled the desired state to set the Touchpad (enable or disable)
     */
    fun setTouchpadState(enabled: Boolean) {

        if (!Environment.isTouchpadSupported())
        {
            if (KmLogging.isLoggingWarning)
                log.warnApi(log.tagName, "Touchpad not supported on ${Environment.deviceType}", null)
            return
        }

        try {
            val value = if (enabled) "1" else "0"
            SystemProperties.set(TOUCHPAD_PROPERTY, value)
        } catch (ex: Exception) {
            // A failed write is only logged, so the caller cannot tell that the state did not
            // change.
            if (KmLogging.isLoggingError)
                log.errorApi(log.tagName, "Error setting touchpad state", ex)
        }
    }
}
