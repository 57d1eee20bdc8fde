/*
 * Checks the brightness controller's 1-10 level scale against the raw system brightness setting,
 * reading it back as a level and as a ratio. Setting automatic brightness on or off picks the
 * curve that maps levels to raw values, so round trips are run for both settings.
 */
package com.dorritix.devicecontrol

import android.provider.Settings
import com.dorritix.devicecontrol.controllers.BrightnessController
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.annotation.Config

/** D1: brightness levels 1-10 over the system setting, on the linear and the gamma curve. */
@RunWith(RobolectricTestRunner::class)
@Config(application = android.app.Application::class)
class BrightnessTest {
    private val resolver = RuntimeEnvironment.getApplication().contentResolver
    /**
     * The raw system value, in the 0..255 range that the controller writes.
     */
    private fun system() = Settings.System.getInt(resolver, Settings.System.SCREEN_BRIGHTNESS)

    /**
     * Level 10 writes 255 and level 1 writes 1, not 0.
     */
    @Test fun levelsMapOntoTheSystemRangeAndBack() {
        BrightnessController.setIsBrightnessAutomatic(resolver, false)
        BrightnessController.setDeviceBrightnessLevel(BrightnessController.CHOICE_MAX_BRIGHTNESS, resolver)
        assertEquals(255, system())
        BrightnessController.setDeviceBrightnessLevel(BrightnessController.CHOICE_MIN_BRIGHTNESS, resolver)
        assertEquals(1, system())
        // A ratio of 0.5 maps to 1 + 0.5 × 9 = 5.5 on the level scale, which rounds half up to 6;
        // level 6 reads back as the ratio (6 − 1) / 9 = 5/9.
        BrightnessController.setDeviceBrightnessRatio(0.5f, resolver)
        assertEquals(6, BrightnessController.getDeviceBrightnessLevel(resolver))
        assertEquals(5 / 9f, BrightnessController.getDeviceBrightnessRatio(resolver), 0.001f)
    }

    @Test fun everyLevelSurvivesARoundTripOnBothCurves() {
        for (automatic in listOf(false, true)) {
            BrightnessController.setIsBrightnessAutomatic(resolver, automatic)
            // Writes each level, checks it reads back unchanged, and collects the raw value it
            // produced.
            val written = (1..10).map { level ->
                BrightnessController.setDeviceBrightnessLevel(level, resolver)
                assertEquals("automatic=$automatic", level, BrightnessController.getDeviceBrightnessLevel(resolver))
                system()
            }
            // Sorting changes nothing, so the raw values never fall as the level rises on either
            // curve.
            assertEquals(written.sorted(), written)
        }
    }
}
