package com.dorritix.common

/**
 * Whether a device's torch is on, off, or missing.
 */
enum class TorchState {
    NOT_SUPPORTED,
    ON,
    OFF,
}
