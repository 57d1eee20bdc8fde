/*
 * Provides a design-time preview of the gate screen card.
 */
package com.sylera.account.ui

import androidx.compose.runtime.Composable
import androidx.compose.ui.tooling.preview.Preview
import com.dorritix.realcompose.ARText

@Preview
@Composable
private fun GateScreenCardPreview() {
    // The back button gets an empty lambda and the content slot gets placeholder text.
    GateScreenCard(
        actions = {
            AccountUiDefaults.BackButton({})
        },
        content = {
            ARText(text = "This is a Preview")
        }
    )
}
