package com.dorritix.realcompose.theme

import androidx.compose.runtime.Composable
import androidx.compose.runtime.ReadOnlyComposable

/**
 * Object to access the current theme values.
 */
object AppTheme {
    /**
     * Retrieves the current [ARColors] at the call site's position in the hierarchy.
     */
    val colors: ARColors
        /**
         * Marked read-only so reading the colors adds no composition group; the value comes from
         * the nearest AppTheme provider, or DarkColors when none is present.
         */
        @Composable
        @ReadOnlyComposable
        get() = LocalColors.current
}
