package com.sylera.account.ui

import androidx.compose.foundation.background
import androidx.compose.foundation.isSystemInDarkTheme
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.BoxScope
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.padding
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp

import com.dorritix.realcompose.ButtonStyle
import com.dorritix.realcompose.MediumButton
import com.dorritix.realcompose.PreviewNavigator
import com.dorritix.realcompose.theme.AppTheme

/**
 * Generic login prompt screen with optional header and action buttons.
 *
 * @param actions Trailing lambda rendered inside a [Row] — provide one or more button composables.
 * @param modifier Optional modifier for the root column.
 * @param header Optional composable rendered in a centered box at the top (logo, avatar, etc.).
 * @param content Main body rendered between the header and the actions.
 */
@Composable
fun LoginPromptScreen(
    actions: @Composable RowScope.() -> Unit,
    modifier: Modifier = Modifier,
    header: @Composable (BoxScope.() -> Unit)? = null,
    content: @Composable ColumnScope.() -> Unit,
) {
    AppTheme {
        // SpaceBetween pins the first child to the top and the action row to the bottom; the 120dp
        // top and 103dp bottom paddings are offsets from those edges.
        Column(
            modifier =
            modifier
                .fillMaxSize()
                .background(AppTheme.colors.background)
                .padding(horizontal = 160.dp),
            verticalArrangement = Arrangement.SpaceBetween,
            horizontalAlignment = Alignment.CenterHorizontally,
        ) {
            // When header is null no Box is emitted, so SpaceBetween spreads only content and the
            // action row, pushing content to the top edge.
            if (header != null) {
                Box(
                    modifier = Modifier.padding(top = 120.dp),
                    contentAlignment = Alignment.Center,
                    content = header,
                )
            }
            content()
            // Actions sit in a Row with 16dp gaps, so buttons passed in are laid out horizontally,
            // never stacked.
            Row(
                modifier = Modifier.padding(bottom=103.dp),
                horizontalArrangement = Arrangement.spacedBy(16.dp),
                verticalAlignment = Alignment.CenterVertically,
            ) {
                actions()
            }
        }
    }
}

@Composable
@PreviewNavigator
private fun Preview() {
    // The preview wraps in a theme chosen from the system dark setting, while the screen itself
    // wraps again in a plain AppTheme.
    AppTheme(isSystemInDarkTheme()) {
        LoginPromptScreen(
            actions = {
                MediumButton(text = "Cancel", style = ButtonStyle.SECONDARY, onClick = {})
                MediumButton(text = "Login", style = ButtonStyle.PRIMARY, onClick = {})
            },
        ) {}
    }
}
