/*
 * Exposes the system's enabled accessibility services setting as a read/write string property,
 * backed by Settings.Secure through the given ContentResolver.
 */
package com.dorritix.common

import android.content.ContentResolver
import android.provider.Settings

class SecureSettingsAccessibilityServicesDelegate(
    private val contentResolver: ContentResolver
) : AccessibilityServicesDelegate {
    /**
     * Reads return an empty string when the setting is unset, and each write replaces the whole
     * stored value.
     */
    override var services: String
        get() = Settings.Secure.getString(
            contentResolver,
            Settings.Secure.ENABLED_ACCESSIBILITY_SERVICES
        ) ?: ""

        set(services) {
            Settings.Secure.putString(
                contentResolver,
                Settings.Secure.ENABLED_ACCESSIBILITY_SERVICES,
                services
            )
        }
}
