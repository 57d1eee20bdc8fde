/*
 * Sets up the outermost layout of an app screen inside the theme.
 */
package com.dorritix.realcompose

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.BoxScope
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import com.dorritix.realcompose.theme.AppTheme

/**
 * The root of an app's screen: the app theme and a full-screen box on the palette's ground,
 * [com.dorritix.realcompose.theme.ARColors.primary].
 */
@Composable
fun ARAppContainer(
    modifier: Modifier = Modifier,
    content: @Composable BoxScope.() -> Unit,
) {
    // The box is built inside AppTheme so that its colour is read under the theme; the caller's
    // modifier is applied first, with fillMaxSize and the background chained after it.
    AppTheme {
        Box(modifier = modifier.fillMaxSize().background(AppTheme.colors.primary), content = content)
    }
}
