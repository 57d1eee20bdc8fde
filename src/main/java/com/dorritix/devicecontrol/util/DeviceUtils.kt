/*
 * Finds the ID of a camera with a flash unit by reading each camera's characteristics from the
 * given CameraManager.
 */
package com.dorritix.devicecontrol.util

import android.hardware.camera2.CameraAccessException
import android.hardware.camera2.CameraCharacteristics
import android.hardware.camera2.CameraManager
import android.util.Log

object DeviceUtils {
    private val TAG = DeviceUtils::class.java.simpleName

    @JvmStatic
    fun getFlashCameraID(cameraManager: CameraManager): String? {
        val flashCameraId: String? = null
        try {
            // Returns the first ID, in cameraIdList order, whose FLASH_INFO_AVAILABLE is true; a
            // missing key counts as no flash.
            return cameraManager.cameraIdList.find { cameraId ->
                val characteristics = cameraManager.getCameraCharacteristics(cameraId)
                val flashAvailable =
                    characteristics.get(CameraCharacteristics.FLASH_INFO_AVAILABLE) == true
                flashAvailable
            }
        } catch (e: CameraAccessException) {
            Log.w(TAG, "Failed to get Camera information", e)
        }
        // Reached only after a CameraAccessException has been logged, so the caller gets null.
        return flashCameraId
    }
}
