package com.sylera.account.ui

import com.sylera.account.R
import com.sylera.account.model.SubscriptionPlan

/**
 * Returns the string resource ID corresponding to the given subscription plan.
 *
 * @receiver The [SubscriptionPlan] for which the localized text resource ID is required.
 * @return The resource ID of the localized plan text.
 */
val SubscriptionPlan.textId: Int
    get() = when (this) {
        // The when is exhaustive with no else branch, so adding a plan fails to compile until it
        // is given a string here.
        SubscriptionPlan.Core -> R.string.libs_account_subscription_plan_core
        SubscriptionPlan.Pro -> R.string.libs_account_subscription_plan_pro
        SubscriptionPlan.Ultra -> R.string.libs_account_subscription_plan_ultra
    }
