/*
 * Renders the account screens in a plain ComponentActivity with native graphics, so texts and
 * colours are drawn for real, and reads texts, colours and clicks back through the testing
 * helpers. MyAccount builds the screen from an AccountState. An authenticated state shows the
 * user's avatar, name, workspace and plan. Any other state shows the business avatar, the Core
 * plan and a login button. The tests check which texts appear, that highlighted texts differ from
 * the ground colour, and that each button calls its callback exactly once.
 */
package com.sylera.account.ui

import androidx.activity.ComponentActivity
import androidx.activity.compose.setContent
import androidx.compose.runtime.Composable
import com.dorritix.realcompose.ARText
import com.sylera.account.model.AccountState
import com.sylera.account.model.DeviceAccountInfo
import com.sylera.account.model.SubscriptionPlan
import com.sylera.account.model.UserAccountInfo
import com.sylera.account.model.Workspace
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.GraphicsMode
import testing.click
import testing.groundColor
import testing.idleMain
import testing.textColor
import testing.texts
import kotlin.time.Instant

/** L3: the account screens, for a signed-in and a signed-out account; their texts read on their ground. */
@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class AccountScreensTest {
    /**
     * Sets the content on a fresh activity and idles the main looper so that composition and
     * layout finish, then returns the decor view that the helpers search.
     */
    private fun show(content: @Composable () -> Unit) =
        Robolectric.buildActivity(ComponentActivity::class.java).setup().get().apply { setContent(content = content); idleMain() }.window.decorView

    @Composable
    private fun MyAccount(state: AccountState, onLogin: () -> Unit) {
        // Any state other than Authenticated becomes null, which selects every fallback below.
        val account = state as? AccountState.Authenticated
        MyAccountScreen(
            selectedPlan = account?.plan ?: SubscriptionPlan.Core,
            header = { if (account != null) MyAccountUiDefaults.UserAvatar(userName = account.userAccount.name) else MyAccountUiDefaults.BusinessAvatar() },
            actions = if (account == null) ({ AccountUiDefaults.LoginButton(onLogin) }) else null,
        ) {
            // When signed out, all three identity values are passed as null.
            MyAccountUiDefaults.Identity(account?.userAccount?.name, account?.userAccount?.email, account?.workspace?.name)
        }
    }

    @Test fun myAccountShowsTheSignedInUser() {
        val state = AccountState.Authenticated(DeviceAccountInfo("dev", "Glasses"), UserAccountInfo("u", "Jane Doe", "jane@mail.example"),
            emptySet(), Workspace("ws", "Acme"), SubscriptionPlan.Pro, Instant.DISTANT_FUTURE)
        val screen = show { MyAccount(state) {} }
        val shown = screen.texts()
        // The avatar's initials, the name and the workspace name must all be visible.
        assertTrue("shown: $shown", shown.containsAll(listOf("JD", "Jane Doe", "Acme")))
        // every plan is listed; only the account's own stands out
        val (core, pro, ultra) = listOf("Core", "Pro", "Ultra").map(screen::textColor)
        assertEquals(core, ultra)
        // The account's plan is Pro, so only Pro may differ from the other plan labels, while Core
        // and Ultra share one colour.
        assertNotEquals(core, pro)
        val ground = screen.groundColor()
        assertNotEquals(ground, pro)
        assertNotEquals(ground, screen.textColor("Jane Doe"))
        // The email in the state is never shown on this screen.
        assertTrue("shown: $shown", "jane@mail.example" !in shown)
    }

    @Test fun signedOutScreensOfferLoginAndBack() {
        var logins = 0
        val myAccount = show { MyAccount(AccountState.NoAccount) { logins++ } }
        // Clicking the button's text must call onLogin exactly once.
        myAccount.click("LOG IN")
        assertEquals(1, logins)

        val prompt = show {
            LoginPromptScreen(actions = { AccountUiDefaults.LoginButton({}) }, header = { AccountUiDefaults.AriLogo() }) { ARText("Sign in first") }
        }
        assertTrue("shown: ${prompt.texts()}", "LOG IN" in prompt.texts())
        // The prompt's text must differ in colour from its ground so that it stays readable.
        assertNotEquals(prompt.groundColor(), prompt.textColor("Sign in first"))

        var backs = 0
        val comingSoon = show { ComingSoonScreen(onNavigateBack = { backs++ }) }
        assertTrue(comingSoon.texts().containsAll(listOf("Coming soon", "BACK")))
        comingSoon.click("BACK")
        assertEquals(1, backs)
    }
}
