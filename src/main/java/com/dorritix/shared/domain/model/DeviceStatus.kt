package com.dorritix.shared.domain.model

/**
 * Device status states.
 */
enum class DeviceStatus {
    /**
     * Declaration order sets ordinal values, so reordering changes enum comparisons.
     */
    Active,
    Connected,
    Offline
}
