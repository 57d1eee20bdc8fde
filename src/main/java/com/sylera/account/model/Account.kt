package com.sylera.account.model

import kotlin.time.Instant

/**
 * The effective account snapshot for feature and entitlement decisions.
 *
 * Combines optional user identity, device enrollment, plan state, workspace
 * context, and already-resolved feature availability.
 */
sealed interface Account {
    /** Device enrollment slice present for every account snapshot. */
    val deviceAccount: DeviceAccountInfo

    /** User identity slice; null when the session is device-only. */
    val userAccount: UserAccountInfo?

    /** Features currently available for the device and optional user. */
    val features: Set<Feature>

    /** Optional tenant/workspace context associated with the account session. */
    val workspace: Workspace?

    /** Current plan of the account. */
    val plan: SubscriptionPlan

    /** Runtime freshness deadline for the account snapshot. */
    val validUntil: Instant
}
