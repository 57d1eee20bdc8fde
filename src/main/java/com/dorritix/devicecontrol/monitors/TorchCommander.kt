/*
 * Exposes the device torch as a StateFlow and lets callers switch it on or off. The state starts
 * as NOT_SUPPORTED and changes only through a camera torch callback, which is registered at
 * construction only when camera and flash features exist. The effect of setTorch therefore reaches
 * torchState through that callback. Calling close unregisters the callback.
 */
package com.dorritix.devicecontrol.monitors

import android.content.pm.PackageManager
import android.hardware.camera2.CameraManager
import android.os.Handler
import android.os.Looper
import com.diamondedge.logging.logging
import com.dorritix.common.CloseableResource
import com.dorritix.common.TorchState
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow

public class TorchCommander internal constructor(
    private val packageManager: PackageManager,
    private val cameraManager: CameraManager,
) : CloseableResource {

    /**
     * Stays NOT_SUPPORTED on devices without a camera or flash, because no callback is registered
     * to change it.
     */
    private val _torchState: MutableStateFlow<TorchState> =
        MutableStateFlow(TorchState.NOT_SUPPORTED)
    public val torchState: StateFlow<TorchState> = _torchState.asStateFlow()

    private val torchCallback = object : CameraManager.TorchCallback() {
        // Events for every camera id write this one state, so with several cameras the latest
        // event wins.
        override fun onTorchModeChanged(cameraId: String, enabled: Boolean) {
            log.d { "Camera $cameraId has torch on: $enabled" }
            _torchState.value = enabled.let {
                if (enabled) TorchState.ON else TorchState.OFF
            }
            super.onTorchModeChanged(cameraId, enabled)
        }

        override fun onTorchModeUnavailable(cameraId: String) {
            log.d { "Camera $cameraId has torch unavailable" }
            _torchState.value = TorchState.NOT_SUPPORTED
            super.onTorchModeUnavailable(cameraId)
        }
    }

    init {
        if (hasCamera() && hasFlash()) {
            log.d { "Has flash" }
            // Callbacks are delivered on the main thread.
            cameraManager.registerTorchCallback(torchCallback, Handler(Looper.getMainLooper()))
        } else {
            log.d { "No flash" }
        }
    }

    private fun hasCamera(): Boolean =
        packageManager.hasSystemFeature(PackageManager.FEATURE_CAMERA_ANY)

    private fun hasFlash(): Boolean =
        packageManager.hasSystemFeature(PackageManager.FEATURE_CAMERA_FLASH)

    override fun close() {
        log.d { "Closed" }
        cameraManager.unregisterTorchCallback(torchCallback)
    }

    /**
     * Errors, such as an empty camera id list making first() throw NoSuchElementException, come
     * back as a failed Result instead of propagating.
     */
    public fun setTorch(on: Boolean): Result<Unit> = runCatching {
        // Uses the first camera reported by the system
        val cameraID = cameraManager.cameraIdList.first()
        cameraManager.setTorchMode(cameraID, on)
    }

    companion object {
        private val log = logging()
    }
}
