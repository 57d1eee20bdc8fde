/*
 * Reads and sets whether the USB connection exposes files over MTP. requestFileSharingState sends
 * an explicit broadcast to a settings receiver. isFileSharingEnabled decodes that receiver's reply
 * as well as the platform USB_STATE broadcast. setFileSharingState sends the new flag explicitly
 * to a receiver in another package.
 */
package com.dorritix.devicecontrol.controllers

import android.content.ComponentName
import android.content.Context
import android.content.Intent

object FileSharingController {
    // Get state
    const val ACTION_USB_STATE = "android.hardware.usb.action.USB_STATE"
    const val ACTION_USB_DEFAULT_GET = "com.android.settings.dorritix_usb_default_GET"
    private const val SETTINGS_PKG = "com.android.settings"
    private const val USB_GET_RECEIVER = "com.android.settings.DorritixUsbGetReceiver"
    private const val USB_CONNECTED = "connected"
    private const val USB_FUNCTION_MTP = "mtp"
    private const val USB_MODE_MTP = "mtp"
    private const val EXTRA_USB_MODE = "usbMode"

    // Set state
    private const val ACTION_SET_FILE_SHARING = "com.android.settings.dorritix_file_sharing_SET"
    private const val EXTRA_FILE_SHARING_ENABLED = "com.android.settings.dorritix_file_sharing_ENABLED"
    private const val DEVICE_AGENT_PKG = "com.dorritix.deviceagent"
    private const val SYSTEM_SETTINGS_RECEIVER = "com.dorritix.deviceagent.SystemSettingsReceiver"

    fun requestFileSharingState(context: Context) {
        val requestIntent = Intent(ACTION_USB_DEFAULT_GET).apply {
            component = ComponentName(SETTINGS_PKG, USB_GET_RECEIVER)
        }
        context.sendBroadcast(requestIntent)
    }

    /**
     * Returns null when the state cannot be known: an unrelated action, a USB_STATE broadcast
     * whose connected flag is false, or a reply without the usbMode extra.
     */
    fun isFileSharingEnabled(intent: Intent): Boolean? {
        return when (intent.action) {
            ACTION_USB_STATE -> {
                if (intent.getBooleanExtra(USB_CONNECTED, false)) {
                    // While connected, the mtp flag is the answer, and a missing flag counts as
                    // disabled.
                    intent.getBooleanExtra(USB_FUNCTION_MTP, false)
                } else {
                    null
                }
            }

            ACTION_USB_DEFAULT_GET -> {
                intent.getStringExtra(EXTRA_USB_MODE)?.let {
                    // Any mode string other than mtp counts as disabled.
                    it == USB_MODE_MTP
                }
            }

            else -> null
        }
    }

    fun setFileSharingState(context: Context, isEnabled: Boolean) {
        val setFileSharingIntent = Intent(ACTION_SET_FILE_SHARING).apply {
            putExtra(EXTRA_FILE_SHARING_ENABLED, isEnabled)
            // Setting the component makes the broadcast explicit, so only that receiver gets it.
            component = ComponentName(DEVICE_AGENT_PKG, SYSTEM_SETTINGS_RECEIVER)
        }
        context.sendBroadcast(setFileSharingIntent)
    }
}
