/*
 * Maps plan strings to constants; fromString matches case-sensitively and returns null when
 * nothing matches.
 */
package com.sylera.account.model

enum class SubscriptionPlan(internal val value: String) {
    Core("core"),
    Pro("pro"),
    Ultra("ultra");

    companion object {
        fun fromString(value: String): SubscriptionPlan? = entries.find { it.value == value }
    }
}
