/*
 * Switches the torch of the flash camera that DeviceUtils finds.
 */
package com.dorritix.devicecontrol.controllers

import android.hardware.camera2.CameraAccessException
import android.hardware.camera2.CameraManager
import com.dorritix.devicecontrol.util.DeviceUtils

object FlashlightController {
    @Throws(CameraAccessException::class)
    fun setIsFlashlightEnabled(isEnabled: Boolean, cameraManager: CameraManager): Boolean {
        // A result of false means no flash camera was found; a CameraAccessException from
        // setTorchMode is passed on to the caller.
        return DeviceUtils.getFlashCameraID(cameraManager)?.let {
            cameraManager.setTorchMode(it, isEnabled)
            true
        } ?: false
    }
}
