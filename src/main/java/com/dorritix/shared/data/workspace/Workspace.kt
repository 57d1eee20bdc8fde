/*
 * Serializable workspace record; every field except id has a default, so data missing those fields
 * still decodes.
 */
package com.dorritix.shared.data.workspace

import kotlinx.serialization.Serializable

@Serializable
data class Workspace(
    val id: String,
    val shortName: String = "",
    val subscriptionPlan: String = "",
    val isBillingOwner: Boolean = false,
    val federatedLoginDisabled: Boolean = false
)
