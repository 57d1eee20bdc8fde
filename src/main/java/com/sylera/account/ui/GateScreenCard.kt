/*
 * Lays out the full-screen frame that gates share: a column on the primary color holding an
 * optional row of actions and, under it, a bordered box that takes the remaining height and
 * centres its content. The caller's modifier comes before the size, background and padding, so it
 * applies outside them.
 */
package com.sylera.account.ui

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.BoxScope
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.unit.dp
import com.dorritix.realcompose.theme.AppTheme

/**
 * Full-screen card of a gate (login, coming soon, missing network, ...): an optional row of
 * [actions] above a bordered card that centres [content].
 */
@Composable
fun GateScreenCard(
    modifier: Modifier = Modifier,
    actions: (@Composable RowScope.() -> Unit)? = null,
    content: @Composable BoxScope.() -> Unit,
) {
    // The padding comes after the background, so the background fills the whole screen while the
    // row and the card keep their distance from its edges.
    Column(
        modifier = modifier
            .fillMaxSize()
            .background(AppTheme.colors.primary)
            .padding(horizontal = 48.dp, vertical = 56.dp),
        verticalArrangement = Arrangement.spacedBy(24.dp),
    ) {
        // The row is added only when actions are given, so without actions the card starts at the
        // top padding with no 24 dp gap above it.
        if (actions != null) {
            Row(
                horizontalArrangement = Arrangement.spacedBy(16.dp),
                verticalAlignment = Alignment.CenterVertically,
                content = actions,
            )
        }
        // weight(1f) gives the box all the height left after the row and the gap, so the card
        // stretches down to the bottom padding whatever its content's size.
        Box(
            modifier = Modifier
                .fillMaxWidth()
                .weight(1f)
                .border(2.dp, AppTheme.colors.primaryContainer, RoundedCornerShape(24.dp))
                .testTag("gate_card"),
            contentAlignment = Alignment.Center,
            content = content,
        )
    }
}
