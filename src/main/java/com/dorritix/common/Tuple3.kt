package com.dorritix.common

/**
 * Three values carried together, as one flow emission.
 */
data class Tuple3<A, B, C>(val first: A, val second: B, val third: C)
