/*
 * Checks the claim rules below the account manager. JwtParser.parse combines an access token with
 * an optional ID token, which adds only profile claims. Parsing dedupes the entitlements and
 * refuses tokens that have no subject. subscriptionPlanOrCore falls back to Core for any tier it
 * does not match.
 */
package com.sylera.account.model

import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import testing.jwt
import kotlin.time.Instant

/** The rules under L1: JWT claims, entitlements and plans. */
@RunWith(RobolectricTestRunner::class)
class JwtParserTest {
    @Test fun theIdTokenOverlaysOnlyProfileClaims() {
        val access = jwt("sub" to "auth0|1", "name" to "j", "features" to "  ari.voice  ari.voice collab.remote_assist", "tier" to "ultra",
            "workspace" to "ws", "exp" to 2_000_000_000)
        // The ID token disagrees on sub, tier and workspace. Only its name and email are taken, as
        // the following assertions check.
        val id = jwt("sub" to "other", "name" to "Jane Doe", "email" to "jane@mail.example", "tier" to "core", "workspace" to "ws-2")
        val claims = JwtParser.parse(access, id).getOrThrow()
        assertEquals("auth0|1", claims.sub)
        assertEquals("Jane Doe", claims.displayName)
        assertEquals("jane@mail.example", claims.email)
        assertEquals("ws", claims.workspaceId)
        assertEquals(SubscriptionPlan.Ultra, subscriptionPlanOrCore(claims.tier))
        assertEquals(setOf("ari.voice", "collab.remote_assist"), claims.entitlements)
        assertEquals(Instant.fromEpochSeconds(2_000_000_000), claims.expiry)
        // a broken ID token is ignored, a token without expiry has always expired
        assertEquals(null, JwtParser.parse(jwt("sub" to "a"), "broken").getOrThrow().displayName)
        assertEquals(Instant.DISTANT_PAST, JwtParser.parse(jwt("sub" to "a")).getOrThrow().expiry)
    }

    @Test fun tokensWithoutSubjectAndUnknownPlansAreRefused() {
        assertTrue(JwtParser.parse(jwt("name" to "x"), null).isFailure)
        assertTrue(JwtParser.parse("nonsense").isFailure)
        // "pro" maps to Pro in AriOSAccountManagerTest, but "Pro" falls back to Core, so the tier
        // must match exactly.
        assertEquals(SubscriptionPlan.Core, subscriptionPlanOrCore("Pro"))
        assertEquals(SubscriptionPlan.Core, subscriptionPlanOrCore(null))
    }
}
