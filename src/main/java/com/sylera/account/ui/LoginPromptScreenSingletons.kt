package com.sylera.account.ui

import androidx.compose.runtime.Composable
import androidx.compose.ui.tooling.preview.Preview
import com.dorritix.realcompose.ARText

/**
 * Preview with placeholder header and content text; the login button's click does nothing here.
 */
@Preview
@Composable
private fun LoginPromptScreenPreview() {
    LoginPromptScreen(
        loginButton = {
            AccountUiDefaults.LoginButton({})
        },
        headerText = { ARText("This is a header") },
        contentText = { ARText("This is the content") }
    )
}
