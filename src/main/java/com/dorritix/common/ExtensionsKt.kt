@file:JvmName("ExtensionsKt")

package com.dorritix.common

/**
 * Extension function to check if the string contains a hotspot IP address.
 * @return True if the string contains a hotspot IP address, false otherwise.
 */
public fun String.isHotspot(): Boolean {
    // A plain substring test, so any string containing this prefix matches, including one whose
    // address only ends with it.
    return contains("192.168.43.")
}
