/*
 * Keeps the app's dark-mode flag in a StateFlow that starts as true; setDarkTheme logs and
 * replaces it, and collectors of isDarkThemeEnabled see changes.
 */
package com.dorritix.realcompose.theme

import com.diamondedge.logging.logging
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow

class ThemeRepository {
    private val _isDarkThemeEnabled = MutableStateFlow(true) // default to true for dark mode
    val isDarkThemeEnabled: StateFlow<Boolean> = _isDarkThemeEnabled.asStateFlow()

    fun setDarkTheme(isOn: Boolean) {
        log.d { "Is dark theme enabled: $isOn" }
        _isDarkThemeEnabled.value = isOn
    }

    companion object {
        private val log = logging()
    }
}
