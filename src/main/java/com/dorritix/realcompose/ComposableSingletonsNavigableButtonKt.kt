/*
 * Provides preview lambdas for NavigableButton. One renders its default state. The other remembers
 * a FocusRequester, requests focus once, and passes it with the theme's outline color to
 * PreviewNavigableButton. acceptButtonContent ignores its Color argument and shows a fixed label.
 */
package com.dorritix.realcompose

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.remember
import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.graphics.Color

/**
 * Preview of [NavigableButton] showing default state.
 */
internal val previewNavigableButtonDefault: @Composable () -> Unit = {
    PreviewNavigableButton()
}

/**
 * Preview of [NavigableButton] showing focused state.
 */
internal val previewNavigableButtonFocused: @Composable () -> Unit = {
    val focusRequester = remember { FocusRequester() }
    LaunchedEffect(Unit) {
        // Keyed on Unit, so focus is requested only once after the first composition, not again on
        // recomposition.
        focusRequester.requestFocus()
    }
    PreviewNavigableButton(focusRequester, MaterialTheme.colorScheme.outline)
}

/**
 * Example content for [NavigableButton].
 */
internal val acceptButtonContent: @Composable RowScope.(Color) -> Unit = {
    Text("ACCEPT")
}
