@file:Suppress("INVISIBLE_MEMBER", "INVISIBLE_REFERENCE")

package com.dorritix.devicecontrol.controllers

import android.content.ContentResolver
import android.content.Context
import android.provider.Settings
import android.view.WindowManager
import com.diamondedge.logging.KmLogging
import com.diamondedge.logging.logging

/**
 * Helper for controlling device rotation: auto vs fixed (current orientation).
 * Uses Settings.System for ACCELEROMETER_ROTATION and USER_ROTATION.
 */
object RotationController {

    private const val AUTO_ROTATION_ENABLED = 1
    private const val AUTO_ROTATION_DISABLED = 0
    private const val AUTO_ROTATION_UNKNOWN = -1

    private val log = logging()

    /**
     * Returns if auto-rotation is enabled (ACCELEROMETER_ROTATION).
     * Automatic rotation adjusts the screen orientation based on device movement.
     *
     * @param contentResolver the content resolver used to read the stored preference(s)
     * @return `true` if Auto rotation is enabled, or `false` otherwise
     */
    fun isAutoRotationStateEnabled(contentResolver: ContentResolver): Boolean {
        // A missing key yields AUTO_ROTATION_UNKNOWN, so an absent setting falls into the else
        // branch and is logged and reported as disabled, the same as any other unexpected value.
        return when (val setting = Settings.System.getInt(contentResolver, Settings.System.ACCELEROMETER_ROTATION, AUTO_ROTATION_UNKNOWN)) {
            AUTO_ROTATION_DISABLED -> false
            AUTO_ROTATION_ENABLED -> true
            else -> {
                if (KmLogging.isLoggingError)
                    log.errorApi(log.tagName, "Invalid auto-rotation setting value: $setting", null)
                false
            }
        }
    }

    /**
     * Enables or disables Automatic Rotation (ACCELEROMETER_ROTATION).
     * Automatic rotation adjusts the screen orientation based on device movement.
     * State is stored in [Settings.System.ACCELEROMETER_ROTATION] settings (key) as:
     *  [AUTO_ROTATION_ENABLED]
     *  [AUTO_ROTATION_DISABLED]
     *
     * @param context the context used to access required APIs
     * @param state the desired state to set the Automatic Rotation
     */
    fun setIsAutoRotationStateEnabled(context: Context, state: Boolean) {
        if (state) {
            Settings.System.putInt(context.contentResolver, Settings.System.ACCELEROMETER_ROTATION, AUTO_ROTATION_ENABLED)
        }
        else {
            // Explicitly set current orientation
            val windowManager = context.getSystemService(Context.WINDOW_SERVICE) as WindowManager
            // The rotation comes from the default display only, as one of the Surface.ROTATION_*
            // values (0 to 3), and is stored as is.
            val display = windowManager.defaultDisplay
            val rotation = display.rotation
            // USER_ROTATION is written before auto-rotation is turned off, so the screen locks to
            // the orientation it shows now. Without it, the lock would use whatever rotation was
            // stored last.
            Settings.System.putInt(context.contentResolver, Settings.System.USER_ROTATION, rotation)
            Settings.System.putInt(context.contentResolver, Settings.System.ACCELEROMETER_ROTATION, AUTO_ROTATION_DISABLED)
        }
    }
}
