/*
 * Stores a field-of-view level in shared preferences and applies it by calling a display scaling
 * method on SurfaceControl through reflection.
 */
package com.dorritix.devicecontrol.controllers

import android.content.SharedPreferences
import android.view.SurfaceControl
import com.diamondedge.logging.logging

object FieldOfViewController {
    private val log = logging()
    private const val FOV_LEVEL = "fov_level"

    fun getFieldOfView(sharedPreferences: SharedPreferences): Int {
        // Level 10 is returned when nothing has been saved yet.
        return sharedPreferences.getInt(FOV_LEVEL, 10)
    }

    fun setFieldOfView(fov: Int, sharedPreferences: SharedPreferences) {
        // The level is clamped and saved before scaling, so it is kept even if the reflective call
        // fails; for example, 0 becomes 1 and 15 becomes 10.
        val fieldOfView = fov.coerceIn(1..10)
        saveCurrentLevel(sharedPreferences, fieldOfView)

        try {
            val setScaleMethod = SurfaceControl::class.java.getMethod(
                "setDisplayScalingFactor",
                Int::class.java
            )
            setScaleMethod.isAccessible = true

            // Maps levels 1..10 to 55..100; for example, level 4 gives 70.
            val fovLevel = 50 + (fieldOfView * 5)
            setScaleMethod.invoke(null, fovLevel)
        } catch (e: Exception) {
            log.error(e) { "Error setting display scale" }
        }
    }

    private fun saveCurrentLevel(preferences: SharedPreferences, choice: Int) {
        val editor = preferences.edit()
        editor.putInt(FOV_LEVEL, choice)
        editor.apply()
    }
}
