/*
 * Resolves a nullable plan string to a plan, logging a warning and falling back to Core when it is
 * null or unrecognized.
 */
@file:JvmName("SubscriptionPlanKt")

package com.sylera.account.model

import com.diamondedge.logging.logging

private val log = logging("SubscriptionPlan")

fun subscriptionPlanOrCore(value: String?): SubscriptionPlan = value?.let(SubscriptionPlan::fromString) ?: run {
    log.w { "Unrecognized subscription plan '$value', defaulting to ${SubscriptionPlan.Core}" }
    SubscriptionPlan.Core
}
