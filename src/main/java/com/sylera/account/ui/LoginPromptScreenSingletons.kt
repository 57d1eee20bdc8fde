/*
 * Provides a design-time preview of the login prompt screen.
 */
package com.sylera.account.ui

import androidx.compose.runtime.Composable
import androidx.compose.ui.tooling.preview.Preview
import com.dorritix.realcompose.ARText

@Preview
@Composable
private fun LoginPromptScreenPreview() {
    // Every slot gets placeholder content, and the login button takes an empty lambda.
    LoginPromptScreen(
        actions = {
            AccountUiDefaults.LoginButton({})
        },
        header = { ARText("This is a header") },
        content = { ARText("This is the content") }
    )
}
