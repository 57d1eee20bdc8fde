/*
 * Holds a serializable float percentage; construction rejects any value outside the closed range 0
 * to 100.
 */
package com.dorritix.common

import kotlinx.serialization.Serializable

@Serializable
data class Percentage(val value: Float) {
    /**
     * Both bounds are inclusive, so MIN and MAX pass these checks.
     */
    init {
        require(value >= 0f) { "Percentage $value must be positive" }
        require(value <= 100) { "Percentage $value must be smaller than 100" }
    }

    override fun toString(): String = "$value%"

    companion object {
        val MAX: Percentage = Percentage(100f)
        val MIN: Percentage = Percentage(0f)
    }
}
