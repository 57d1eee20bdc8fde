/*
 * Checks that a login into a workspace offers enrollment of the glasses, names the workspace's
 * plan, and records the enrollment on the server once ENROLL is pressed.
 */
package com.sylera.account.service

import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import servers.AccountServers
import testing.click
import testing.loginScreen
import testing.waitFor

/** A6: after a login into a workspace, the wearer is asked to enroll the glasses in it. */
@RunWith(RobolectricTestRunner::class)
class EnrollmentTest {
    private val servers = AccountServers.start()

    @After fun stop() = servers.close()

    @Test fun aWorkspaceLoginOffersEnrollmentAndEnrolls() {
        // The workspace's pro tier is what the prompt must name as the Pro plan.
        servers.workspaces["ws-1"] = AccountServers.Workspace("ws-1", "Acme", "pro")
        val (activity, userCode) = loginScreen(servers)
        servers.approve(userCode, AccountServers.User("auth0|jane", "Jane Doe", "jane@mail.example", workspaceId = "ws-1", workspaceName = "Acme"))
        val prompt = activity.waitFor("Enroll these glasses?")
        assertTrue("shown: $prompt", "Your workspace offers the Pro plan on these glasses." in prompt)
        activity.window.decorView.click("ENROLL")
        val shown = activity.waitFor("Welcome!")
        assertTrue("shown: $shown", "You are logged in as Jane Doe." in shown)
        // Enrollment is recorded as the device's single pairing code mapped to the workspace id.
        assertEquals(mapOf(servers.pairingCodes.values.single() to "ws-1"), servers.enrollments.toMap())
    }
}
