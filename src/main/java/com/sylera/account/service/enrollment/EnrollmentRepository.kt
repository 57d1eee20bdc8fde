package com.sylera.account.service.enrollment

import com.sylera.account.AriOSAccountManager
import com.sylera.account.model.SubscriptionPlan
import com.sylera.account.service.enrollment.model.EnrollmentDecision
import com.sylera.account.service.enrollment.model.EnrollmentOffer
import com.sylera.account.service.enrollment.model.EnrollmentResult
import com.sylera.account.service.subscriptionmanager.SubscriptionManagerClient
import com.sylera.account.service.subscriptionmanager.model.EnrollDeviceConflict
import com.sylera.account.service.subscriptionmanager.model.EnrollDeviceRequest
import com.sylera.account.service.subscriptionmanager.model.EnrollmentStateResponse
import com.diamondedge.logging.logging
import com.dorritix.networking.baseJson
import io.ktor.client.plugins.ClientRequestException
import io.ktor.client.plugins.ServerResponseException
import io.ktor.client.statement.bodyAsText
import io.ktor.http.HttpStatusCode
import java.util.concurrent.CancellationException
import kotlin.time.Duration.Companion.seconds
import kotlinx.coroutines.withTimeoutOrNull

/**
 * Checks with `subscription-manager` whether this device is enrolled in the signed-in
 * user's workspace and, when it is not, enrolls it, asking the wearer first when the
 * service requires confirmation ([EnrollmentDecision]). A failed or missing answer to the
 * state check is [EnrollmentDecision.NoAction].
 */
class EnrollmentRepository(
    private val client: SubscriptionManagerClient,
    private val accountManager: AriOSAccountManager,
) {
    /**
     * Looks up whether the signed-in user's device is already enrolled, and either reports
     * that nothing is needed, or names a workspace to enroll into, with or without
     * [the wearer's confirmation first][EnrollmentDecision.EnrollWithPrompt].
     *
     * An already-enrolled device or an unknown/unreachable state (network, a timeout, no
     * claims, workspace or device token) is [EnrollmentDecision.NoAction].
     */
    suspend fun resolveDecision(): EnrollmentDecision {
        val claims = accountManager.getClaims()
        if (claims == null) {
            log.w { "No parseable user token; skipping the enrollment check" }
            return EnrollmentDecision.NoAction
        }
        val workspaceId = claims.workspaceId
        // A signed-in identity with no workspace has nothing to enroll into, so this is not
        // treated as an error and is logged only at debug level.
        if (workspaceId == null) {
            log.d { "Signed-in identity has no workspace; nothing to enroll into" }
            return EnrollmentDecision.NoAction
        }
        val token = accountManager.getDeviceToken()
        if (token == null) {
            log.w { "No device token available; skipping the enrollment check" }
            return EnrollmentDecision.NoAction
        }
        // Bound the whole lookup, not only the individual network calls.
        val response = withTimeoutOrNull(ENROLLMENT_STATE_LOOKUP_TIMEOUT) {
            // A failed result becomes null, just like a timeout, so both fall into the same
            // NoAction path below. Cancellation of the outer timeout is not caught here, so
            // withTimeoutOrNull can still return null.
            client.fetchEnrollmentState(workspaceId, token).fold(
                onSuccess = { it },
                onFailure = { e ->
                    log.w(e) { "Enrollment state lookup failed for workspace $workspaceId" }
                    null
                },
            )
        }
        // Null means either the lookup failed or it ran past ENROLLMENT_STATE_LOOKUP_TIMEOUT. In
        // both cases no enrollment is attempted.
        if (response == null) {
            log.w {
                "Enrollment state for $workspaceId unavailable within " +
                    ENROLLMENT_STATE_LOOKUP_TIMEOUT
            }
            return EnrollmentDecision.NoAction
        }
        return response.toDecision()
    }

    /**
     * Enrolls this device into [offer]'s workspace as the signed-in user (`userCloudId`
     * from the `sub` claim). The whole call is bounded by [ENROLL_TIMEOUT].
     */
    suspend fun enroll(offer: EnrollmentOffer): EnrollmentResult {
        val token = accountManager.getDeviceToken()
        if (token == null) {
            log.w { "No device token available; cannot enroll ${offer.deviceId}" }
            return EnrollmentResult.Failed
        }
        // userCloudId comes from the sub claim of the current token, not from the offer, so
        // enrolling always happens as whoever is signed in at the moment of the call.
        val userCloudId = accountManager.getClaims()?.sub
        if (userCloudId == null) {
            log.w { "No signed-in user cloud id; cannot enroll ${offer.deviceId}" }
            return EnrollmentResult.Failed
        }
        log.i { "Enrolling ${offer.deviceId} into workspace ${offer.workspaceId} (${offer.plan})" }
        // A timeout gives null and maps to Failed. Otherwise the call's own Result carries any
        // error into toEnrollmentFailure.
        val response = withTimeoutOrNull(ENROLL_TIMEOUT) {
            client.enrollDevice(
                deviceId = offer.deviceId,
                requestBody = EnrollDeviceRequest(offer.workspaceId, userCloudId),
                deviceToken = token,
            )
        }
        if (response == null) {
            log.w { "Enrolling ${offer.deviceId} did not finish within $ENROLL_TIMEOUT" }
            return EnrollmentResult.Failed
        }
        // A success with alreadyEnrolled set is still reported as Enrolled.
        return response.fold(
            onSuccess = {
                log.i {
                    "Enrolled ${it.deviceId} into ${it.workspaceId} (alreadyEnrolled=${it.alreadyEnrolled})"
                }
                EnrollmentResult.Enrolled
            },
            onFailure = { it.toEnrollmentFailure(offer) },
        )
    }

    private fun EnrollmentStateResponse.toDecision(): EnrollmentDecision {
        // Only a device that is not yet enrolled produces an offer. The state response supplies
        // both the device and the workspace ids used for enrolling.
        if (isDeviceEnrolled) {
            log.d { "Device $deviceId is already enrolled in $workspaceId; nothing to do" }
            return EnrollmentDecision.NoAction
        }
        val offer = EnrollmentOffer(
            deviceId = deviceId,
            workspaceId = workspaceId,
            workspaceName = workspaceName,
            plan = SubscriptionPlan.fromString(tier),
        )
        // The service decides whether the wearer has to confirm first. This only picks the
        // matching decision and does not enroll anything itself.
        return if (needsUserConfirmation) {
            log.i {
                "Workspace $workspaceName ($tier) needs the wearer's confirmation for $deviceId"
            }
            EnrollmentDecision.EnrollWithPrompt(offer)
        } else {
            log.i { "Enrolling $deviceId into $workspaceName ($tier) without prompt" }
            EnrollmentDecision.EnrollWithoutPrompt(offer)
        }
    }

    /** Maps a failed enroll call onto the outcome the wearer is told about. */
    private suspend fun Throwable.toEnrollmentFailure(offer: EnrollmentOffer): EnrollmentResult =
        when {
            // A 409 means the device already belongs to another workspace; its name is read from
            // the response body, which is why this mapping suspends.
            this is ClientRequestException && response.status == HttpStatusCode.Conflict -> {
                val current = currentWorkspaceName()
                log.w { "Device ${offer.deviceId} already belongs to workspace $current" }
                EnrollmentResult.EnrolledElsewhere(current)
            }

            this is ClientRequestException && response.status == HttpStatusCode.Forbidden -> {
                log.w { "Not permitted to enroll ${offer.deviceId} into ${offer.workspaceId}" }
                EnrollmentResult.NotPermitted
            }

            // Any other 4xx, after the Conflict and Forbidden cases above, is a plain failure. The
            // order of these branches matters, because this one would also match 409 and 403.
            this is ClientRequestException -> {
                log.w(this) { "Enrolling ${offer.deviceId} was rejected with ${response.status}" }
                EnrollmentResult.Failed
            }

            // A 503 is reported as Unavailable, separate from other server errors, because it
            // stands for enrollment not being configured in this environment, not for a transient
            // failure.
            this is ServerResponseException &&
                response.status == HttpStatusCode.ServiceUnavailable -> {
                log.w { "Enrollment is not configured in this environment" }
                EnrollmentResult.Unavailable
            }

            this is ServerResponseException -> {
                log.w(this) { "subscription-manager returned ${response.status} enrolling ${offer.deviceId}" }
                EnrollmentResult.Failed
            }

            else -> {
                // Any other failure, such as no connectivity, is logged rather than thrown.
                log.w(this) { "Enrolling ${offer.deviceId} failed; it can be retried later" }
                EnrollmentResult.Failed
            }
        }

    /**
     * The name of the workspace this device already belongs to, from the 409 body, or
     * `null` when the body cannot be read or parsed. Cancellation is still propagated.
     */
    private suspend fun ClientRequestException.currentWorkspaceName(): String? =
        try {
            baseJson.decodeFromString<EnrollDeviceConflict>(response.bodyAsText()).currentWorkspaceName
        } catch (e: CancellationException) {
            // CancellationException is rethrown so that a coroutine cancelled while reading the
            // body stops, instead of being swallowed by the catch-all below and reported as an
            // unknown workspace.
            throw e
        } catch (e: Throwable) {
            null
        }

    companion object {
        private val log = logging()

        /** Upper bound for the enrollment state lookup in [resolveDecision]. */
        private val ENROLLMENT_STATE_LOOKUP_TIMEOUT = 10.seconds

        /** Upper bound for the whole call in [enroll]. */
        private val ENROLL_TIMEOUT = 30.seconds
    }
}
