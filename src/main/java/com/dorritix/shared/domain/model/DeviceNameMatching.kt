package com.dorritix.shared.domain.model

/**
 * Tests whether two device names refer to the same device, treating a name
 * truncated to its first 13 characters as equal to the full name.
 */
fun String.isSameDeviceAs(other: String): Boolean = this == other ||
    this == other.take(13) ||
    other == this.take(13)
