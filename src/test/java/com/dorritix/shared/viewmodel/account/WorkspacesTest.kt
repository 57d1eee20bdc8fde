/*
 * Sets up three workspaces on the account servers and signs the user in to ws-1 through the
 * browser flow, before the account screen is built. The screen then loads the workspace list, the
 * current workspace and its plan key. ws-3 has federated login disabled and is not listed.
 * Switching to ws-2 signs in again, and the plan follows that workspace's tier. Once ws-1 is
 * removed from the servers, switching to it must fail with NoLongerAMember, with no new sign-in.
 */
package com.dorritix.shared.viewmodel.account

import com.dorritix.shared.auth.Auth0TokenRepository
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config
import servers.AccountServers
import org.robolectric.RuntimeEnvironment
import servers.Browser
import testing.pumping
import testing.startCompanion
import testing.stopCompanion
import testing.waitFor
import testing.withBrowser

/** C11: the account screen lists the user's workspaces and switches between them by signing in again. */
@RunWith(RobolectricTestRunner::class)
@Config(application = android.app.Application::class)
class WorkspacesTest {
    private val servers = AccountServers.start()
    private val koin = startCompanion()
    @After fun stop() { servers.close(); stopCompanion() }


    @Test fun workspacesAreListedAndSwitched() {
        servers.workspaces["ws-1"] = AccountServers.Workspace("ws-1", "Plant", "pro")
        servers.workspaces["ws-2"] = AccountServers.Workspace("ws-2", "Office", "ultra")
        servers.workspaces["ws-3"] = AccountServers.Workspace("ws-3", "Closed", "pro", federatedLoginDisabled = true)
        servers.browserUser = AccountServers.User("user-7", "Ada", "ada@example.org", tier = "pro", workspaceId = "ws-1")
        // Authentication runs to completion before the screen is created, so the screen starts out
        // signed in.
        pumping { withBrowser { koin.get<Auth0TokenRepository>().authenticate().getOrThrow() } }
        val screen = koin.get<AccountViewModel>()

        waitFor("the workspaces") { screen.state.value.workspaces.isNotEmpty() && !screen.state.value.isLoading }
        assertEquals(setOf("ws-1", "ws-2"), screen.state.value.workspaces.map { it.id }.toSet())
        assertEquals("ws-1", screen.state.value.currentWorkspace?.id)
        // The plan key is the current workspace's tier, "pro" for ws-1.
        assertEquals("pro", screen.state.value.planKey)

        screen.switchWorkspace(screen.state.value.workspaces.first { it.id == "ws-2" })
        // switching signs in to that workspace, through the phone's browser
        waitFor("the switch") { Browser.completeCodeFlow(RuntimeEnvironment.getApplication()); screen.state.value.currentWorkspace?.id == "ws-2" && !screen.state.value.isLoading }
        assertEquals("ultra", screen.state.value.planKey)
        assertEquals(null, screen.state.value.switchError)

        // a workspace that no longer has the user is refused before signing in again
        servers.workspaces.remove("ws-1")
        // Built with only an id, since the check is made against the servers' membership, which no
        // longer includes ws-1.
        screen.switchWorkspace(com.dorritix.shared.data.workspace.Workspace("ws-1"))
        waitFor("the refusal") { screen.state.value.switchError != null }
        assertEquals(WorkspaceSwitchError.NoLongerAMember, screen.state.value.switchError)
        screen.onCleared()
    }
}
