/*
 * Provides a design-time preview of the account screen for a user on the Pro plan.
 */
package com.sylera.account.ui

import androidx.compose.runtime.Composable
import androidx.compose.ui.tooling.preview.Preview
import com.sylera.account.model.SubscriptionPlan

@Preview
@Composable
private fun MyAccountScreenPreview() {
    // The same sample name feeds both the avatar header and the identity block, and the login
    // button's lambda is empty, so no real account data is needed.
    MyAccountScreen(
        selectedPlan = SubscriptionPlan.Pro,
        header = {
            MyAccountUiDefaults.UserAvatar(
                userName = "Jane Doe",
            )
        },
        actions = {
            AccountUiDefaults.LoginButton({})
        },
        content = {
            MyAccountUiDefaults.Identity(
                userName = "Jane Doe",
                email = "jane.doe@mail.example"
            )
        }
    )
}
