@file:JvmName("ThemeRepositoryKt")

package com.dorritix.realcompose.theme

import android.content.res.Configuration

/**
 * Checks if the app is in dark mode or not.
 */
val Configuration.isDarkTheme: Boolean
    get() = when (uiMode and Configuration.UI_MODE_NIGHT_MASK) {
        // Only an explicit night flag counts as dark; an undefined night mode is treated as light.
        Configuration.UI_MODE_NIGHT_YES -> true
        Configuration.UI_MODE_NIGHT_NO -> false
        else -> false
    }
