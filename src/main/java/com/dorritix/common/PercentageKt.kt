/*
 * Converts 0–1 fractions to percentages and maps percentages linearly onto integer ranges.
 */
@file:JvmName("PercentageKt")

package com.dorritix.common

fun Float.toPercentage() = Percentage(this * 100)
/**
 * Example: 25% over 10..20 gives 10*25/100+10 = 12.5, returned as a Float.
 */
fun Percentage.toAbsolute(min: Int, max: Int) = (max - min) * this.value / 100 + min
