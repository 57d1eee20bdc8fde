/*
 * Arranges an account result card: an optional icon, the required title and an optional
 * description are stacked and centred in a column padded 24 dp on every side, inside
 * GateScreenCard.
 */
package com.sylera.account.service.ui.components

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.BoxScope
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.Spacer
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp

import com.sylera.account.ui.GateScreenCard

@Composable
internal fun AccountResultContent(
    title: @Composable () -> Unit,
    icon: @Composable (() -> Unit)? = null,
    description: @Composable (() -> Unit)? = null,
    actions: @Composable (RowScope.() -> Unit)? = null
) {
    // The actions slot is not drawn here; it is passed to GateScreenCard unchanged, null included.
    GateScreenCard(actions = actions) {
        Column(
            modifier = Modifier.padding(horizontal = 24.dp, vertical = 24.dp),
            verticalArrangement = Arrangement.Center,
            horizontalAlignment = Alignment.CenterHorizontally
        ) {
            // Each spacer lives inside its optional slot's block, so a missing icon or description
            // leaves no stray gap next to the title.
            icon?.let {
                it()
                Spacer(Modifier.height(24.dp))
            }
            title()
            description?.let {
                Spacer(Modifier.height(12.dp))
                it()
            }
        }
    }
}
