/*
 * Derives short initials from a free-text name.
 */
package com.dorritix.common

/**
 * The initials of a name: the first letters of its first and last words ("Jane van Doe" gives
 * "JD", "Jane" gives "J", a blank name "").
 */
fun String.getInitialsFromName(): String {
    val words = trim().split(Regex("\\s+")).filter { it.isNotEmpty() }
    // drop(1) stops a one-word name from using its word as both first and last, which would double
    // the letter.
    return listOfNotNull(words.firstOrNull(), words.drop(1).lastOrNull()).joinToString("") { it.first().toString() }
}
