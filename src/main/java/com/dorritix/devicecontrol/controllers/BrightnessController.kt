/*
 * Converts screen brightness between the system SCREEN_BRIGHTNESS value (1 to 255), a choice level
 * from 1 to 10 and a ratio from 0 to 1. The ratio functions go through the level functions. The
 * level functions pick a linear or a gamma mapping through isGammaBrightnessEnabled, which is
 * decided by device model or, on other models, by whether automatic brightness is on. Reads of
 * missing settings throw SettingNotFoundException to the caller.
 */
package com.dorritix.devicecontrol.controllers

import android.content.ContentResolver
import android.os.Build
import android.provider.Settings
import com.diamondedge.logging.KmLog
import com.diamondedge.logging.logging
import com.dorritix.devicecontrol.util.BrightnessUtils
import com.dorritix.devicecontrol.util.RangeUtils
import kotlin.math.roundToInt

/**
 * Functions to interact with the screen brightness levels
 */
object BrightnessController {

    private val log: KmLog = logging()

    // Models that always use the linear curve
    private const val KIRK_MODEL = "T1100G"
    private const val KIRK_IS_MODEL = "T1100S"
    private const val PICARD_MODEL = "T1200G"
    private const val ARC_3_MODEL = "A31G"
    private const val ARCHER_MODEL = "T21G"

    // Models that always use the gamma curve
    private const val NAV_Z1_MODEL = "T21S"

    // Number of brightness choice indexes. Values are 1 = minimum and 10 = max.
    const val CHOICE_MIN_BRIGHTNESS: Int = 1
    const val CHOICE_MAX_BRIGHTNESS: Int = 10

    /**
     * Bounds of the system brightness value used by both the linear and the gamma conversions.
     */
    private const val SYS_MIN_BRIGHT = 1
    private const val SYS_MAX_BRIGHT = 255

    /**
     * Sets the [enabled] flag in the system settings for controlling automatic brightness
     */
    fun setIsBrightnessAutomatic(contentResolver: ContentResolver, enabled: Boolean) {
        val mode = if (enabled)
            Settings.System.SCREEN_BRIGHTNESS_MODE_AUTOMATIC
        else
            Settings.System.SCREEN_BRIGHTNESS_MODE_MANUAL
        Settings.System.putInt(contentResolver, Settings.System.SCREEN_BRIGHTNESS_MODE, mode)
    }

    /**
     * Returns whether the system settings automatic brightness mode is enabled
     */
    @Throws(Settings.SettingNotFoundException::class)
    fun getIsBrightnessAutomatic(contentResolver: ContentResolver): Boolean {
        val currentBrightnessMode =
            Settings.System.getInt(contentResolver, Settings.System.SCREEN_BRIGHTNESS_MODE)
        // Manual mode, or any other stored value, gives false.
        return currentBrightnessMode == Settings.System.SCREEN_BRIGHTNESS_MODE_AUTOMATIC
    }

    /**
     * Gets the device brightness as a ratio 0 to 1.
     */
    @Throws(Settings.SettingNotFoundException::class)
    fun getDeviceBrightnessRatio(contentResolver: ContentResolver): Float {
        // The ratio comes from the level, so it can only take as many distinct values as there are
        // choice levels.
        val level = getDeviceBrightnessLevel(contentResolver)
        val ratio = RangeUtils.mapToRange(
            level,
            CHOICE_MIN_BRIGHTNESS, CHOICE_MAX_BRIGHTNESS,
            0f, 1f
        )

        log.debug { "getDeviceBrightnessRatio: level=$level, ratio=$ratio" }

        // Clamped so callers always get a value within 0 to 1, whatever the mapping returns.
        return ratio.coerceIn(0f, 1f)
    }

    /**
     * Sets the device brightness using a ratio 0 to 1.
     */
    @Throws(Settings.SettingNotFoundException::class)
    fun setDeviceBrightnessRatio(ratio: Float, contentResolver: ContentResolver): Boolean {
        // The target range starts at 1, not 0, so a ratio of 0 still resolves to the minimum
        // choice level.
        val level = RangeUtils.mapToRange(
            ratio,
            0f, 1f,
            1f, CHOICE_MAX_BRIGHTNESS.toFloat()
        )

        log.debug { "setDeviceBrightnessRatio: ratio=$ratio, resolvedLevel=$level" }

        // Math.round rounds halves up to the nearest Int choice before the level is applied.
        return setDeviceBrightnessLevel(Math.round(level), contentResolver)
    }


    /**
     * Returns the brightness level using a discreet set of values ranging from [CHOICE_MIN_BRIGHTNESS] to [CHOICE_MAX_BRIGHTNESS]
     */
    @Throws(Settings.SettingNotFoundException::class)
    fun getDeviceBrightnessLevel(contentResolver: ContentResolver): Int {
        val sysBrightness = Settings.System.getInt(
            contentResolver, Settings.System.SCREEN_BRIGHTNESS
        )
        // The curve is chosen on every call, so on models not listed below, toggling automatic
        // brightness changes how the same stored value is read.
        val isGammaBrightnessEnabled = isGammaBrightnessEnabled(contentResolver)
        // This percentage is only logged. Example: 128 * 100 / 254 = 50.39, rounded to 50; 255
        // gives 100.
        val brightnessPercent = (sysBrightness * 100.0f / (SYS_MAX_BRIGHT - SYS_MIN_BRIGHT)).roundToInt()

        log.debug { "System Brightness value: $sysBrightness = $brightnessPercent% isGammaBrightnessEnabled: $isGammaBrightnessEnabled" }

        return if (isGammaBrightnessEnabled) {
            val gamma = BrightnessUtils.convertLinearToGamma(sysBrightness, SYS_MIN_BRIGHT, SYS_MAX_BRIGHT)
            BrightnessUtils.gammaToChoice(gamma)
        } else {
            RangeUtils.mapToRange(
                sysBrightness,
                SYS_MIN_BRIGHT, SYS_MAX_BRIGHT,
                CHOICE_MIN_BRIGHTNESS, CHOICE_MAX_BRIGHTNESS
            )
        }
    }

    /**
     * Sets the device brightness level which can be between [CHOICE_MIN_BRIGHTNESS]  to [CHOICE_MAX_BRIGHTNESS]
     */
    @Throws(Settings.SettingNotFoundException::class)
    fun setDeviceBrightnessLevel(choice: Int, contentResolver: ContentResolver): Boolean {
        // Both branches yield a system value for the same putInt, whose Boolean result is returned
        // to the caller.
        val sysBrightness = if (isGammaBrightnessEnabled(contentResolver)) {
            val gamma = BrightnessUtils.choiceToGamma(choice)
            BrightnessUtils.convertGammaToLinear(gamma, SYS_MIN_BRIGHT, SYS_MAX_BRIGHT)
        } else {
            RangeUtils.mapToRange(
                choice,
                CHOICE_MIN_BRIGHTNESS, CHOICE_MAX_BRIGHTNESS,
                SYS_MIN_BRIGHT, SYS_MAX_BRIGHT
            )
        }
        log.debug { "Setting brightness to $sysBrightness in system settings" }
        return Settings.System.putInt(contentResolver, Settings.System.SCREEN_BRIGHTNESS, sysBrightness)
    }

    @Throws(Settings.SettingNotFoundException::class)
    private fun isGammaBrightnessEnabled(contentResolver: ContentResolver): Boolean {
        // The listed models use a fixed curve. Every other model uses the gamma curve only while
        // automatic brightness is on, and that lookup can throw if the mode setting is missing.
        return when (Build.MODEL) {
            KIRK_MODEL -> false
            KIRK_IS_MODEL -> false
            PICARD_MODEL -> false
            ARC_3_MODEL -> false
            ARCHER_MODEL -> false
            NAV_Z1_MODEL -> true
            else -> getIsBrightnessAutomatic(contentResolver)
        }
    }
}
