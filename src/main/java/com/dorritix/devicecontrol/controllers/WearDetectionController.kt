/*
 * Stores the wear detection switch as a Settings.System integer, 1 for on and 0 for off, and
 * exposes that setting's content URI.
 */
package com.dorritix.devicecontrol.controllers

import android.content.ContentResolver
import android.net.Uri
import android.provider.Settings

object WearDetectionController {

    private const val WEAR_DETECT_SETTING = "wear_detect_switch"

    val uri: Uri = Settings.System.getUriFor(WEAR_DETECT_SETTING)

    /**
     * Enables or disables wear detection.
     */
    fun setIsWearDetectionEnabled(contentResolver: ContentResolver, isEnabled: Boolean) {
        val value = if (isEnabled) 1 else 0
        Settings.System.putInt(contentResolver, WEAR_DETECT_SETTING, value)
    }

    /**
     * Returns whether wear detection is enabled.
     */
    fun getIsWearDetectionEnabled(contentResolver: ContentResolver): Boolean {
        // An unset setting reads as -1, so wear detection counts as disabled until written; only 1
        // means enabled.
        return Settings.System.getInt(contentResolver, WEAR_DETECT_SETTING, -1) == 1
    }
}
