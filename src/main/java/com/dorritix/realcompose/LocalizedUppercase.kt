package com.dorritix.realcompose

import androidx.compose.runtime.Composable
import androidx.compose.ui.platform.LocalConfiguration

/**
 * Extension function to convert a [String] to uppercase in a localized way.
 */
@Composable
fun String.localizedUppercase(): String {
    // Reading LocalConfiguration inside a composable means the text is recomposed when the
    // configuration, and so the locale, changes.
    val configuration = LocalConfiguration.current
    val locales = configuration.locales
    return this.uppercase(locale = locales[0])
}

/**
 * Extension function to convert a [Char] to uppercase in a localized way.
 */
@Composable
fun Char.localizedUppercase(): String {
    val configuration = LocalConfiguration.current
    val locales = configuration.locales
    // Returns a String, not a Char, because some characters uppercase to more than one character.
    return this.uppercase(locale = locales[0])
}
