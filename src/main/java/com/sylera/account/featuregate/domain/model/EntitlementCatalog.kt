/*
 * A grant-to-plan map whose lookups take a typed Grant key.
 */
package com.sylera.account.featuregate.domain.model

import com.sylera.account.model.SubscriptionPlan

/** Immutable catalog: grant → plan tier it requires. */
@JvmInline
value class EntitlementCatalog(
    val tiers: Map<Grant, SubscriptionPlan>,
) {
    /**
     * Returns null when the grant has no entry, meaning an unknown tier.
     */
    fun tierFor(grant: Grant): SubscriptionPlan? = tiers[grant]

    companion object {
        val EMPTY: EntitlementCatalog = EntitlementCatalog(emptyMap())
    }
}
