/*
 * Drives the device-control controllers through Robolectric's settings provider and system
 * services. It turns automatic brightness off, sets a brightness level, sets the volume as a
 * fraction, switches to the dark theme through UiModeManager and enables wear detection. After
 * each change it prints the value read back; nothing is asserted.
 */
package examples

import com.dorritix.devicecontrol.controllers.BrightnessController
import com.dorritix.devicecontrol.controllers.ThemeController
import com.dorritix.devicecontrol.controllers.VolumeController
import com.dorritix.devicecontrol.controllers.WearDetectionController
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.annotation.Config

/**
 * The device-control library in short, as a settings app on the glasses uses it: sets brightness,
 * volume, dark theme and wear detection through Android's system services and reads them back.
 * Run: mvn -B test -Dtest=DeviceControlExample
 */
@RunWith(RobolectricTestRunner::class)
@Config(application = android.app.Application::class)
class DeviceControlExample {
    @Test fun run() {
        val context = RuntimeEnvironment.getApplication()
        val resolver = context.contentResolver
        // Automatic brightness is turned off before the manual level is set.
        BrightnessController.setIsBrightnessAutomatic(resolver, false)
        BrightnessController.setDeviceBrightnessLevel(7, resolver)
        // The ratio is computed by the controller from the stored level.
        println("brightness level ${BrightnessController.getDeviceBrightnessLevel(resolver)}, ratio ${BrightnessController.getDeviceBrightnessRatio(resolver)}")
        val volume = VolumeController(context)
        // The volume is set as 0.6 of full, and read back as a step together with the range of
        // steps.
        volume.deviceVolume = 0.6f
        println("volume step ${volume.deviceVolumeLevel} of ${volume.deviceVolumeLevelRange}")
        val uiMode = context.getSystemService(android.app.UiModeManager::class.java)!!
        ThemeController.setTheme(uiMode, true)
        println("dark theme: ${ThemeController.isDarkTheme(uiMode)}")
        WearDetectionController.setIsWearDetectionEnabled(resolver, true)
        println("wear detection: ${WearDetectionController.getIsWearDetectionEnabled(resolver)}")
    }
}
