package com.dorritix.devicecontrol.util

import kotlin.math.exp
import kotlin.math.ln
import kotlin.math.pow
import kotlin.math.roundToInt
import kotlin.math.sqrt

/**
 * Maps between a 1-10 settings scale, a 0-65535 gamma space and a caller-chosen linear range.
 */
object BrightnessUtils {

    /**
     * Assumed minimum Display brightness setting which (theoretically)
     * corresponds to the minimum brightness of the display.
     */
    private const val GAMMA_SPACE_MIN = 0

    /**
     * Assumed maximum Display brightness setting which (theoretically)
     * corresponds to the maximum brightness of the display.
     */
    private const val GAMMA_SPACE_MAX = 65535

    /**
     * Constants used in the Brightness curve calculations.
     */
    private const val curveScale = 0.17883277f
    private const val curveOffset = 0.28466892f
    private const val curveBias = 0.5599107f

    /**
     * Convert displays values (on 1-10 scale) to actual display gamma values.
     * */
    fun choiceToGamma(choice: Int): Int {
        // For example, 1 maps to 0, 10 maps to 65535 and 5 maps to 29127 (4/9 of 65535, rounded).
        // Inputs outside 1-10 are extrapolated, not clamped.
        return RangeUtils.mapToRange(
            input = choice,
            inputMin = 1,
            inputMax = 10,
            outputMin = GAMMA_SPACE_MIN,
            outputMax = GAMMA_SPACE_MAX
        )
    }

    /**
     * Converts actual display gamma values to display settings values (on 1-10 scale).
     * */
    fun gammaToChoice(gamma: Int): Int {
        // This is the inverse of choiceToGamma up to rounding. 0 maps to 1 and 65535 maps to 10.
        return RangeUtils.mapToRange(
            input = gamma,
            inputMin = GAMMA_SPACE_MIN,
            inputMax = GAMMA_SPACE_MAX,
            outputMin = 1,
            outputMax = 10
        )
    }

    /**
     * Convert display gamma value into a linear scale. Ensure the minimum
     * display brightness corresponds to the [min] brightness we wish to set
     * and the maximum brightness corresponds to the [max] brightness we wish to set.
     *
     * @param value Gamma value
     * @param min minimum linear value
     * @param max maximum linear value
     */
    fun convertGammaToLinear(
        value: Int,
        min: Int,
        max: Int
    ): Int {
        val normalizedVal = norm(GAMMA_SPACE_MIN, GAMMA_SPACE_MAX, value)

        // The two branches meet at 0.5, where both give 1.0. At 1.0 the exponential branch gives
        // about 12.0, which is why the result is divided by 12 below.
        val ret = if (normalizedVal <= HALF) {
            // When the brightness is low, we use a sq. curve
            (normalizedVal / HALF).pow(2)
        } else {
            // Else use a exponential curve
            curveOffset + exp((normalizedVal - curveBias) / curveScale)
        }
        // Dividing by 12 puts full gamma at max and half gamma at min + (max - min) / 12.
        return lerp(min, max, ret / 12f).roundToInt()
    }

    /**
     * Convert the Linear value into display gamma value, in the [min], [max] range.
     */
    fun convertLinearToGamma(
        value: Int,
        min: Int,
        max: Int
    ): Int {
        // Scaling by 12 undoes the divide in convertGammaToLinear, so both branches split at 1.0.
        val normalizedVal = norm(min, max, value) * 12f

        // This mirrors the branches of convertGammaToLinear. Both give 0.5 at 1.0.
        val ret = if (normalizedVal <= 1f) {
            // When the brightness is low, we use a square-root curve
            0.5f * sqrt(normalizedVal)
        } else {
            // Else use a logarithmic curve
            ln(normalizedVal - curveOffset) * curveScale + curveBias
        }
        return lerp(GAMMA_SPACE_MIN, GAMMA_SPACE_MAX, ret).roundToInt()
    }

    private const val HALF = 0.5f

    private fun lerp(start: Int, stop: Int, amount: Float) = start + amount * (stop - start)

    /**
     * Dividing by zero when start equals stop gives NaN or infinity instead of throwing.
     */
    private fun norm(start: Int, stop: Int, value: Int) = (value - start).toFloat() / (stop - start)

}
