/*
 * Linearly rescales a value from one range to another in Float, Int and mixed forms, and builds a
 * Percentage from an Int range.
 */
package com.dorritix.devicecontrol.util

import com.dorritix.common.Percentage
import kotlin.math.roundToInt

object RangeUtils {
    fun mapToRange(input: Float, inputMin: Float, inputMax: Float, outputMin: Float, outputMax: Float): Float {
        val percentage = (input - inputMin) / (inputMax - inputMin)
        return percentage * (outputMax - outputMin) + outputMin
    }
    fun mapToRange(input: Int, inputMin: Int, inputMax: Int, outputMin: Int, outputMax: Int): Int {
        // Computed in Float and rounded only at the end, so mapToRange(5, 0, 10, 0, 3) gives 1.5,
        // which rounds to 2.
        val percentage = (input.toFloat() - inputMin) / (inputMax.toFloat() - inputMin)
        return (percentage * (outputMax.toFloat() - outputMin) + outputMin).roundToInt()
    }
    fun getPercentage(value: Int, min: Int, max: Int): Percentage {
        // Maps value from min..max onto Percentage.MIN..MAX; values outside min..max are not
        // clamped.
        return Percentage(mapToRange(value.toFloat(), min.toFloat(), max.toFloat(), Percentage.MIN.value, Percentage.MAX.value))
    }
    fun mapToRange(input: Int, inputMin: Int, inputMax: Int, outputMin: Float, outputMax: Float): Float {
        val normalizedValue = (input.toFloat() - inputMin) / (inputMax.toFloat() - inputMin)
        return normalizedValue * (outputMax - outputMin) + outputMin
    }
}
