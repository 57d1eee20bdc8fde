package com.dorritix.devicecontrol.controllers

import android.app.UiModeManager

/**
 * Helper class used to retrieve or update the user theme preference.
 */
object ThemeController {

    /**
     * Returns if dark theme is enabled.
     * Dark theme remaps all the colors of the user interface
     * into a palette of dark colors. This theme helps save
     * battery life with OLED-based displays.
     * State is stored in [UiModeManager.getNightMode] flag as:
     *  [UiModeManager.MODE_NIGHT_YES] -> Dark theme enabled
     *  [UiModeManager.MODE_NIGHT_NO] -> Day theme enabled
     *
     * @param uiModeManager the UI mode manager instance to interact with
     * @return `true` if Dark theme is enabled, or `false` otherwise
     */
    fun isDarkTheme(uiModeManager: UiModeManager): Boolean {
        // Any value other than MODE_NIGHT_YES, such as MODE_NIGHT_AUTO or MODE_NIGHT_CUSTOM,
        // counts as not dark.
        return uiModeManager.nightMode == UiModeManager.MODE_NIGHT_YES
    }

    /**
     * Enables or disables Dark Theme.
     * Dark theme remaps all the colors of the user interface
     * into a palette of dark colors. This theme helps save
     * battery life with OLED-based displays.
     * State is saved in [UiModeManager.setNightMode] flag as:
     *  [UiModeManager.MODE_NIGHT_YES] -> Dark theme enabled
     *  [UiModeManager.MODE_NIGHT_NO] -> Day theme enabled
     * Only these two values are written here.
     */
    fun setTheme(uiModeManager: UiModeManager, isDark: Boolean) {
        // Writing MODE_NIGHT_NO for false also replaces an automatic or custom night mode set
        // elsewhere.
        uiModeManager.nightMode = if (isDark) UiModeManager.MODE_NIGHT_YES else UiModeManager.MODE_NIGHT_NO
    }
}
