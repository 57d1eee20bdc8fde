/*
 * Serializable signal strength levels, declared from strongest to weakest, then UNKNOWN.
 */
package com.dorritix.shared.domain.model

import kotlinx.serialization.Serializable

@Serializable
enum class SignalStrength {
    EXCELLENT,
    STRONG,
    WEAK,
    UNKNOWN
}
