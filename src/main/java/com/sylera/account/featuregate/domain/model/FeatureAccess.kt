package com.sylera.account.featuregate.domain.model

/**
 * Sealed, so a when over it must cover both Granted and RequiresUpgrade.
 */
sealed interface FeatureAccess {
    /** The feature is usable. */
    data object Granted : FeatureAccess

    /** The feature requires another plan; [to] is the plan to upgrade to. */
    data class RequiresUpgrade(val to: UpgradePlanRequirement) : FeatureAccess
}
