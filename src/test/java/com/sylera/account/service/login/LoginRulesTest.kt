/*
 * Plain JVM tests of three mappings that involve no Android runtime. DenyReasonParser yields a
 * DenyReason only for an access_denied error whose description is JSON with a known code.
 * parseTokenError turns a token-poll error body into its result object and falls back to
 * TokenError("unknown", the raw body). The failure mappers turn login failures into the
 * LoginResult that a screen shows.
 */
package com.sylera.account.service.login

import com.dorritix.shared.domain.model.login.DenyReason
import com.dorritix.shared.domain.model.login.FailReason
import com.sylera.account.service.auth0.Auth0Client
import com.sylera.account.service.token.AuthorizationPending
import com.sylera.account.service.token.ExpiredToken
import com.sylera.account.service.token.SlowDown
import com.sylera.account.service.token.TokenError
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Test

/** The rules under A3-A5: deny reasons, token-poll errors and the login result mapping. */
class LoginRulesTest {
    @Test fun denyReasonsComeOnlyFromStructuredAccessDenials() {
        assertEquals(DenyReason.DeviceUnassigned, DenyReasonParser.parse("access_denied", """{"code":"device_unassigned"}"""))
        // An unknown code yields null rather than a default reason.
        assertNull(DenyReasonParser.parse("access_denied", """{"code":"no_such_reason"}"""))
        // A free-text description that is not JSON also yields null.
        assertNull(DenyReasonParser.parse("access_denied", "User denied the request"))
        // A known code under any error other than access_denied is ignored.
        assertNull(DenyReasonParser.parse("invalid_grant", """{"code":"device_unassigned"}"""))
    }

    @Test fun tokenPollErrorsMapToTheirResults() {
        assertEquals(AuthorizationPending, Auth0Client.parseTokenError("""{"error":"authorization_pending"}"""))
        // Fields beyond "error" are ignored.
        assertEquals(SlowDown, Auth0Client.parseTokenError("""{"error":"slow_down","extra":1}"""))
        assertEquals(ExpiredToken, Auth0Client.parseTokenError("""{"error":"expired_token"}"""))
        assertEquals(TokenError("access_denied", "no"), Auth0Client.parseTokenError("""{"error":"access_denied","error_description":"no"}"""))
        // A body that is not JSON becomes TokenError with error "unknown" and the whole body as
        // its description.
        assertEquals(TokenError("unknown", "<html>"), Auth0Client.parseTokenError("<html>"))
    }

    @Test fun failuresMapToWhatTheScreensShow() {
        assertEquals(LoginResult.Denied(DenyReason.ProvisionDenied), auth0LoginFailure("access_denied", """{"code":"provision_denied"}"""))
        // With neither an error nor a description, the result is the generic Error.
        assertEquals(LoginResult.Error, auth0LoginFailure(null, null))
        assertEquals(LoginResult.Denied(DenyReason.EmailNotVerified), FailReason.Auth0(DenyReason.EmailNotVerified).toLoginResultFailure())
        // An Auth0 failure without a deny reason falls back to Error.
        assertEquals(LoginResult.Error, FailReason.Auth0().toLoginResultFailure())
        assertEquals(LoginResult.PhoneUnreachable, FailReason.BleDrop.toLoginResultFailure())
        // A cancelled login maps to no result at all.
        assertNull(FailReason.Cancelled.toLoginResultFailure())
        assertEquals(LoginResult.Error, IllegalStateException().toKeyboardLoginFailure())
    }
}
