/*
 * Torch status as the glasses report it, serialized by kotlinx.serialization under each constant's
 * name.
 */
package com.dorritix.common

import kotlinx.serialization.Serializable

/**
 * Whether a device's torch is on, off, or missing.
 */
@Serializable
enum class TorchState {
    NOT_SUPPORTED,
    ON,
    OFF,
}
