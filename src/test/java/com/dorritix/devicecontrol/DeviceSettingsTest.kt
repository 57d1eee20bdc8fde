/*
 * Checks the rotation, theme, wear detection, field of view, touchpad, power and bluetooth
 * controllers through Robolectric's system services and shadows. Settings controllers are shown to
 * write the same setting their getters read; action controllers are shown to start the expected
 * activity or reach the expected service state. Shadows supply state the JVM lacks, such as
 * display rotation, build identity, reboot reasons and device connection.
 */
package com.dorritix.devicecontrol

import android.app.UiModeManager
import android.bluetooth.BluetoothAdapter
import android.content.Context
import android.content.Intent
import android.os.PowerManager
import android.provider.Settings
import android.view.Surface
import com.dorritix.devicecontrol.controllers.BluetoothController
import com.dorritix.devicecontrol.controllers.FieldOfViewController
import com.dorritix.devicecontrol.controllers.PowerController
import com.dorritix.devicecontrol.controllers.RotationController
import com.dorritix.devicecontrol.controllers.ThemeController
import com.dorritix.devicecontrol.controllers.TouchpadController
import com.dorritix.devicecontrol.controllers.WearDetectionController
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.shadows.ShadowBuild
import org.robolectric.shadows.ShadowDisplay

/** D4 rotation, theme, wear detection, touchpad and field of view; D5 power; D6 bluetooth. */
@RunWith(RobolectricTestRunner::class)
@Config(application = android.app.Application::class)
class DeviceSettingsTest {
    private val app = RuntimeEnvironment.getApplication()
    private val resolver = app.contentResolver

    @Test fun displaySettingsAreWrittenWhereTheyAreReadBack() {
        // rotation: turning auto-rotation off locks the orientation that the display shows now
        assertFalse(RotationController.isAutoRotationStateEnabled(resolver))
        RotationController.setIsAutoRotationStateEnabled(app, true)
        assertTrue(RotationController.isAutoRotationStateEnabled(resolver))
        // The display's current rotation is set before auto-rotation is switched off, so that
        // value is the one locked into `USER_ROTATION`.
        shadowOf(ShadowDisplay.getDefaultDisplay()).setRotation(Surface.ROTATION_90)
        RotationController.setIsAutoRotationStateEnabled(app, false)
        assertFalse(RotationController.isAutoRotationStateEnabled(resolver))
        assertEquals(Surface.ROTATION_90, Settings.System.getInt(resolver, Settings.System.USER_ROTATION))

        val uiMode = app.getSystemService(UiModeManager::class.java)!!
        ThemeController.setTheme(uiMode, true)
        assertTrue(ThemeController.isDarkTheme(uiMode))
        ThemeController.setTheme(uiMode, false)
        assertFalse(ThemeController.isDarkTheme(uiMode))

        // Wear detection reads as off until it is written.
        assertFalse(WearDetectionController.getIsWearDetectionEnabled(resolver))
        WearDetectionController.setIsWearDetectionEnabled(resolver, true)
        assertTrue(WearDetectionController.getIsWearDetectionEnabled(resolver))

        // the level is kept within 1..10 even where the display cannot be scaled
        val prefs = app.getSharedPreferences("fov", Context.MODE_PRIVATE)
        // With nothing stored, the field of view reads as the top level, 10.
        assertEquals(10, FieldOfViewController.getFieldOfView(prefs))
        // Out-of-range input is clamped: 0 is stored and read as 1.
        FieldOfViewController.setFieldOfView(0, prefs)
        assertEquals(1, FieldOfViewController.getFieldOfView(prefs))
    }

    @Test fun theTouchpadIsSwitchedOnlyWhereTheGlassesHaveOne() {
        // The brand and model are set to values the controller recognizes; only then does it
        // switch the touchpad, as the test name says.
        ShadowBuild.setBrand("DorriTix")
        ShadowBuild.setModel("A31G")
        // The touchpad reads as enabled before any switch is made.
        assertTrue(TouchpadController.getIsTouchpadEnabled())
        TouchpadController.setTouchpadState(false)
        assertFalse(TouchpadController.getIsTouchpadEnabled())
        TouchpadController.setTouchpadState(true)
        assertTrue(TouchpadController.getIsTouchpadEnabled())
    }

    @Test fun powerAndBluetoothRequestsReachTheSystem() {
        // Shutdown is requested by starting an activity with the internal shutdown action, and the
        // call reports that it started it.
        assertTrue(PowerController.powerDownDevice(app))
        assertEquals("com.android.internal.intent.action.REQUEST_SHUTDOWN", shadowOf(app).nextStartedActivity.action)
        val power = app.getSystemService(PowerManager::class.java)!!
        PowerController.rebootDevice(power)
        // A reboot goes through `PowerManager` with the fixed reason "User request".
        assertEquals(listOf("User request"), shadowOf(power).rebootReasons)

        val adapter = BluetoothAdapter.getDefaultAdapter()
        // The call returns true both when enabling and when disabling, and the adapter's state
        // follows each time.
        assertTrue(BluetoothController.setIsBluetoothEnabled(true, adapter))
        assertTrue(adapter.isEnabled)
        assertTrue(BluetoothController.setIsBluetoothEnabled(false, adapter))
        assertFalse(adapter.isEnabled)
        BluetoothController.openAndroidBluetoothSettings(app)
        assertEquals(Settings.ACTION_BLUETOOTH_SETTINGS, shadowOf(app).nextStartedActivity.action)
        // Any well-formed address gives a remote device; it starts out disconnected until the
        // shadow marks it connected.
        val device = adapter.getRemoteDevice("00:11:22:33:44:55")
        assertFalse(BluetoothController.isBluetoothDeviceConnected(device))
        shadowOf(device).setConnected(true)
        assertTrue(BluetoothController.isBluetoothDeviceConnected(device))
    }
}
