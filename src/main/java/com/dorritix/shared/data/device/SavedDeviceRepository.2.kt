package com.dorritix.shared.data.device

/**
 * Keeps the longer of the two names; ties go to this one. An empty serial number falls back to the
 * existing one.
 */
internal fun SavedDevice.mergedOnto(existing: SavedDevice): SavedDevice {
    return copy(
        name = if (name.length >= existing.name.length) name else existing.name,
        serialNumber = serialNumber.takeIf { it.isNotEmpty() } ?: existing.serialNumber,
    )
}
