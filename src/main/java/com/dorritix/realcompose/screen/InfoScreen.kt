/*
 * Shows a centered full-screen message on the theme background, made of a large icon, a primary
 * text and an optional secondary text. After a fixed delay it fires a callback once, for example
 * to leave the screen on its own.
 */
package com.dorritix.realcompose.screen

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Clear
import androidx.compose.material3.Icon
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.dorritix.realcompose.ARText
import com.dorritix.realcompose.PreviewArc
import com.dorritix.realcompose.theme.AppTheme
import kotlinx.coroutines.delay
import kotlin.time.Duration
import kotlin.time.Duration.Companion.seconds

/**
 * Full-screen info message with an icon and texts; runs [actionAfterDelay] once after [actionDelay].
 */
@Composable
fun InfoScreen(
    image: ImageVector,
    primaryText: String,
    secondaryText: String,
    imageTint: Color = Color.Unspecified,
    actionDelay: Duration = 3.seconds,
    actionAfterDelay: () -> Unit = {},
) {
    // Keyed on Unit, the effect starts once when the screen enters composition and does not
    // restart on recomposition, so a later actionDelay or callback is not picked up; leaving
    // composition cancels the delay and the callback never runs.
    LaunchedEffect(Unit) {
        delay(actionDelay)
        actionAfterDelay()
    }
    // Tests find the screen by the errorScreen tag, even when the message is not an error.
    Column(
        modifier =
            Modifier
                .fillMaxSize()
                .background(color = AppTheme.colors.background)
                .padding(48.dp)
                .testTag("errorScreen"),
        verticalArrangement = Arrangement.Center,
        horizontalAlignment = Alignment.CenterHorizontally,
    ) {
        // A null contentDescription makes the icon decorative, so accessibility services rely on
        // the texts.
        Icon(
            imageVector = image,
            contentDescription = null,
            modifier =
                Modifier
                    .padding(
                        bottom = 16.dp,
                    )
                    .size(128.dp)
                    .testTag("icon"),
            tint = imageTint,
        )
        ARText(text = primaryText, modifier = Modifier.padding(bottom = 12.dp).testTag("primaryText"))
        // A blank or whitespace-only secondary text leaves the second line out entirely.
        if (secondaryText.isNotBlank())
            ARText(text = secondaryText, modifier = Modifier.testTag("secondaryText"), fontWeight = FontWeight.Normal, fontSize = 22.sp)
    }
}

@PreviewArc
@Composable
private fun InfoScreenPreview() {
    // Keeps the default three-second delay and no-op callback, so the preview only renders the
    // layout.
    InfoScreen(image = Icons.Default.Clear, primaryText = "This is an error example", secondaryText = "This is the description of the error")
}
