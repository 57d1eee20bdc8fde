/*
 * Checks that the torch can be switched only once a camera with a flash exists, and that the torch
 * commander's state follows the camera's torch mode. The camera and package manager shadows supply
 * camera "0" with a flash and the camera features; mode changes reach the commander's state only
 * after the main looper is idled.
 */
package com.dorritix.devicecontrol

import android.content.Context
import android.content.pm.PackageManager
import android.hardware.camera2.CameraCharacteristics
import android.hardware.camera2.CameraManager
import com.dorritix.common.TorchState
import com.dorritix.devicecontrol.controllers.FlashlightController
import com.dorritix.devicecontrol.monitors.TorchCommander
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.shadows.ShadowCameraCharacteristics
import testing.idleMain

/** D3: the torch, switched through the camera with a flash and reported back. */
@RunWith(RobolectricTestRunner::class)
@Config(application = android.app.Application::class)
class TorchTest {
    private val app = RuntimeEnvironment.getApplication()
    private val cameras = app.getSystemService(Context.CAMERA_SERVICE) as CameraManager

    @Test fun theTorchFollowsTheCameraWithAFlash() {
        // With no camera that has a flash, turning the torch on fails and returns false.
        assertFalse(FlashlightController.setIsFlashlightEnabled(true, cameras))
        val withFlash = ShadowCameraCharacteristics.newCameraCharacteristics()
        shadowOf(withFlash).set(CameraCharacteristics.FLASH_INFO_AVAILABLE, true)
        shadowOf(cameras).addCamera("0", withFlash)
        shadowOf(app.packageManager).setSystemFeature(PackageManager.FEATURE_CAMERA_ANY, true)
        shadowOf(app.packageManager).setSystemFeature(PackageManager.FEATURE_CAMERA_FLASH, true)

        // The commander is created after the flash camera is added, so it sees that camera.
        val torch = TorchCommander(app.packageManager, cameras)
        assertTrue(FlashlightController.setIsFlashlightEnabled(true, cameras))
        // The torch was switched on camera "0", the only camera that has a flash.
        assertTrue(shadowOf(cameras).getTorchMode("0"))
        idleMain()
        // The torch callback runs on the main looper, so the state reads ON only after idling.
        assertEquals(TorchState.ON, torch.torchState.value)
        // `setTorch` returns a `Result`; success means the request was accepted, and the state
        // still waits for the callback.
        assertTrue(torch.setTorch(false).isSuccess)
        idleMain()
        assertEquals(TorchState.OFF, torch.torchState.value)
        // Closing releases the commander.
        torch.close()
    }
}
