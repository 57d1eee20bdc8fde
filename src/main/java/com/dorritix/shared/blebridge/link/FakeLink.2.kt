package com.dorritix.shared.blebridge.link

/**
 * Replaces only the first occurrence; throws IllegalStateException if the element is absent, so
 * the list is left unchanged in that case.
 */
internal fun <T> MutableList<T>.replace(t: T, with: T) {
    val index = indexOf(t)
    check(index != -1) { "Element was not found" }
    set(index, with)
}
