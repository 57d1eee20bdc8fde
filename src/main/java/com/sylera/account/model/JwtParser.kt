package com.sylera.account.model

import com.auth0.android.jwt.JWT
import java.util.concurrent.CancellationException
import kotlin.time.Instant

/**
 * JWT payload parser using Auth0's JWT decoder.
 *
 * Extracts user claims from an Auth0 access token.
 */
object JwtParser {
    private const val SUB_CLAIM = "sub"
    private const val FEATURES_CLAIM = "features"
    private const val NAME_CLAIM = "name"
    private const val EMAIL_CLAIM = "email"
    private const val WORKSPACE_CLAIM = "workspace"
    private const val PICTURE_CLAIM = "picture"
    private const val TIER_CLAIM = "tier"
    private const val DEVICE_ID_CLAIM = "deviceId"
    private const val WORKSPACE_NAME_CLAIM = "workspaceName"

    /**
     * Any failure inside, such as a malformed token or a missing subject, is returned as a failed
     * Result instead of thrown.
     */
    fun parse(jwtString: String): Result<JwtClaims> = try {
        val jwt = JWT(jwtString)

        // The custom "sub" claim is read first; the registered subject is used only when that
        // claim is absent.
        val sub = jwt.getClaim(SUB_CLAIM).asString()
            ?: jwt.subject
        require(!sub.isNullOrBlank()) { "JWT missing subject claim" }

        val entitlements = Entitlements.parse(jwt.getClaim(FEATURES_CLAIM).asString())

        // A token without an expiry gets the distant past, so it always reads as already expired
        // rather than never expiring.
        val expiry = jwt.expiresAt?.let { Instant.fromEpochMilliseconds(it.time) }
            ?: Instant.DISTANT_PAST

        Result.success(
            JwtClaims(
                sub = sub,
                entitlements = entitlements,
                expiry = expiry,
                displayName = jwt.getClaim(NAME_CLAIM).asString(),
                email = jwt.getClaim(EMAIL_CLAIM).asString(),
                workspaceId = jwt.getClaim(WORKSPACE_CLAIM).asString(),
                picture = jwt.getClaim(PICTURE_CLAIM).asString(),
                tier = jwt.getClaim(TIER_CLAIM).asString(),
                deviceId = jwt.getClaim(DEVICE_ID_CLAIM).asString(),
                workspaceName = jwt.getClaim(WORKSPACE_NAME_CLAIM).asString(),
            )
        )
    } catch (e: CancellationException) {
        // Cancellation is rethrown so coroutine cancellation is never swallowed into a failed
        // Result.
        throw e
    } catch (e: Throwable) {
        Result.failure(e)
    }

    /**
     * Parses the access token for identity/security claims, then overlays profile claims
     * (name, email, picture, workspace name) from the ID token. Values from the ID token
     * take precedence; the access token's values are used where the ID token has none.
     * An ID token that fails to parse is ignored.
     *
     * @param accessToken The Auth0 access token (used for sub, features, expiry, tier, etc.)
     * @param idToken Optional Auth0 ID token (preferred source for name, email, picture, workspace name)
     */
    fun parse(accessToken: String, idToken: String?): Result<JwtClaims> {
        try {
            // An access token that fails to parse fails the whole call, even when the ID token is
            // valid.
            val fromAccess = parse(accessToken).getOrThrow()
            if (idToken == null) return Result.success(fromAccess)
            // A malformed ID token is treated the same as no ID token.
            val fromIdToken = parse(idToken).getOrNull() ?: return Result.success(fromAccess)
            // Only the four profile fields are overlaid; subject, entitlements, expiry, tier,
            // workspace ID and device ID always come from the access token.
            return Result.success(
                fromAccess.copy(
                    displayName = fromIdToken.displayName ?: fromAccess.displayName,
                    email = fromIdToken.email ?: fromAccess.email,
                    picture = fromIdToken.picture ?: fromAccess.picture,
                    workspaceName = fromIdToken.workspaceName ?: fromAccess.workspaceName,
                )
            )
        } catch (e: CancellationException) {
            throw e
        } catch (e: Throwable) {
            return Result.failure(e)
        }
    }
}
