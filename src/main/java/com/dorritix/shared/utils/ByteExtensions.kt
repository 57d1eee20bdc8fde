/*
 * Converts Boolean to 1 or 0, and any nonzero Byte back to true.
 */
package com.dorritix.shared.utils

fun Boolean.toByte(): Byte = if (this) 1 else 0

fun Byte.toBool(): Boolean = this.toInt() != 0
