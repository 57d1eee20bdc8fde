/*
 * Converts between big-endian byte groups and Ints and finds a byte sub-sequence.
 */
package com.dorritix.shared.screenshare

/**
 * Reads only the first four bytes as a big-endian Int; masks drop each byte's sign extension, e.g.
 * bytes 0,0,1,0xFF give 256+255 = 511.
 */
internal fun ByteArray.toInt(): Int {
    return this[0].toInt() shl 24 and 0xff000000.toInt() or
            (this[1].toInt() shl 16 and 0x00ff0000) or
            (this[2].toInt() shl 8 and 0x0000ff00) or
            (this[3].toInt() and 0x000000ff)
}

/**
 * Each Int becomes four big-endian bytes starting at idx*4.
 */
internal fun IntArray.toByteArray(): ByteArray {
    val byteArray = ByteArray(this.size * 4)
    this.forEachIndexed { idx, value ->
        byteArray[idx * 4] = (value and 0xff000000.toInt() shr 24).toByte()
        byteArray[idx * 4 + 1] = (value and 0x00ff0000 shr 16).toByte()
        byteArray[idx * 4 + 2] = (value and 0x0000ff00 shr 8).toByte()
        byteArray[idx * 4 + 3] = (value and 0x000000ff).toByte()
    }
    return byteArray
}

internal fun ByteArray.firstIndexOfPattern(pattern: ByteArray): Int? {
    val read = this
    // If the pattern is longer than the array the range is empty, so the result is null.
    for (i in 0 until (read.size - pattern.size + 1)) {
        var j = 0
        while (j < pattern.size) {
            if (read[i + j] != pattern[j]) {
                break
            }
            j++
        }
        // Only a full match leaves j at pattern.size.
        if (j == pattern.size) {
            return i
        }
    }
    return null
}
