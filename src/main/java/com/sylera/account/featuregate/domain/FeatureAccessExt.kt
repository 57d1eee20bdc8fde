/*
 * Decides whether a feature is usable. The account's own feature list is checked first, so a
 * feature already on the account is granted. Otherwise the decision falls to the catalog, looked
 * up by the feature's key wrapped as a Grant.
 */
package com.sylera.account.featuregate.domain

import com.sylera.account.featuregate.domain.model.EntitlementCatalog
import com.sylera.account.featuregate.domain.model.FeatureAccess
import com.sylera.account.featuregate.domain.model.Grant
import com.sylera.account.featuregate.domain.model.UpgradePlanRequirement
import com.sylera.account.model.Account
import com.sylera.account.model.AccountState
import com.sylera.account.model.Feature
import com.sylera.account.model.SubscriptionPlan

/** Maps a [Feature] to a [FeatureAccess] verdict given the account [state] and the entitlement [catalog]. */
fun Feature.toFeatureAccess(state: AccountState, catalog: EntitlementCatalog): FeatureAccess =
    if (state is Account && this in state.features) FeatureAccess.Granted
    else when (catalog.tierFor(Grant(key))) {
        // A key missing from the catalog gives an Unknown upgrade target. With
        // EntitlementCatalog.EMPTY, every feature not on the account lands here.
        null -> FeatureAccess.RequiresUpgrade(UpgradePlanRequirement.Unknown)
        // A Core-tier grant is usable even when the state is not an Account.
        SubscriptionPlan.Core -> FeatureAccess.Granted
        // The when has no else branch, so each plan value needs its own branch here.
        SubscriptionPlan.Pro -> FeatureAccess.RequiresUpgrade(UpgradePlanRequirement.Pro)
        SubscriptionPlan.Ultra -> FeatureAccess.RequiresUpgrade(UpgradePlanRequirement.Ultra)
    }
