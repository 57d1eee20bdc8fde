/*
 * Serializable two-state brightness setting, where toggle switches between manual and automatic.
 */
package com.dorritix.shared.domain.model

import kotlinx.serialization.Serializable

@Serializable
enum class BrightnessMode {
    MANUAL, AUTOMATIC;

    fun toggle(): BrightnessMode = when (this) {
        MANUAL -> AUTOMATIC
        AUTOMATIC -> MANUAL
    }
}
