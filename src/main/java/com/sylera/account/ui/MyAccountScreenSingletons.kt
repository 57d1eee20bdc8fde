package com.sylera.account.ui

import androidx.compose.runtime.Composable
import androidx.compose.ui.tooling.preview.Preview
import com.sylera.account.model.SubscriptionPlan

/**
 * Preview fixed to the Pro plan, using a sample name and email address for the avatar and identity
 * slots.
 */
@Preview
@Composable
private fun MyAccountScreenPreview() {
    MyAccountScreen(
        subscription = SubscriptionPlan.Pro,
        userAvatar = {
            MyAccountUiDefaults.UserAvatar(
                name = "Jane Doe",
            )
        },
        loginButton = {
            AccountUiDefaults.LoginButton({})
        },
        identity = {
            MyAccountUiDefaults.Identity(
                displayName = "Jane Doe",
                secondaryDetail = "jane.doe@mail.example"
            )
        }
    )
}
