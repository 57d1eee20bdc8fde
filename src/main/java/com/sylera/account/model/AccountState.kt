/*
 * Models the session as one of three states; Authenticated and DeviceOnly also implement Account,
 * so code can branch on the sealed class and then read one snapshot shape.
 */
package com.sylera.account.model

import kotlin.time.Instant

sealed class AccountState {
    data class Authenticated(
        override val deviceAccount: DeviceAccountInfo,
        override val userAccount: UserAccountInfo,
        override val features: Set<Feature>,
        override val workspace: Workspace?,
        override val plan: SubscriptionPlan,
        override val validUntil: Instant,
    ) : AccountState(), Account

    data class DeviceOnly(
        override val deviceAccount: DeviceAccountInfo,
        override val features: Set<Feature>,
        override val workspace: Workspace?,
        override val validUntil: Instant,
        override val plan: SubscriptionPlan,
    ) : AccountState(), Account {
        /**
         * The Nothing? type narrows the override so it can only be null.
         */
        override val userAccount: Nothing?
            get() = null
    }

    data object NoAccount : AccountState()
}
