/*
 * Serializable two-state switch for scrcpy mode, either ENABLED or DISABLED.
 */
package com.dorritix.shared.domain.model

import kotlinx.serialization.Serializable

@Serializable
enum class ScrcpyMode {
    ENABLED,
    DISABLED
}
