package com.dorritix.shared.data.encryption

/**
 * Searches the range 0 until [maxValue] bit by bit, from the highest power of two down.
 *
 * @param maxValue exclusive upper bound of the search
 * @param condition: returns true if the Int satisfies some condition
 *
 * @return: highest value that satisfies [condition], or 0 if none does
 */
internal fun highestValueThatSatisfies(maxValue: Int, condition: (Int) -> Boolean): Int {
    var value = 0
    var pot = 1
    // For maxValue 450, pot starts at 512; bits are tried from 256 down to 1.
    while (pot < maxValue) pot *= 2
    while (pot > 0) {
        val potential = value + pot
        // This picks the largest passing value only if condition is monotone; otherwise it may
        // skip valid values.
        if (potential < maxValue && condition(potential)) {
            value = potential
        }
        pot /= 2
    }
    return value
}
