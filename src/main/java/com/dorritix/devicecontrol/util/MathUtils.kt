/*
 * Float math helpers; the Int overloads widen to Float first, so integer inputs avoid integer
 * division.
 */
package com.dorritix.devicecontrol.util

/**
 * Utility methods for basic Math operations.
 */
object MathUtils {
    /**
     * Gives the position of value between start and stop, e.g. norm(10, 20, 15) = 0.5; equal
     * bounds yield Infinity or NaN.
     */
    fun norm(start: Float, stop: Float, value: Float) = (value - start) / (stop - start)
    fun norm(start: Int, stop: Int, value: Int) = norm(start.toFloat(), stop.toFloat(), value.toFloat())

    /**
     * Inverse of norm: lerp(10, 20, 0.5) = 15.
     */
    fun lerp(start: Float, stop: Float, amount: Float) = start + amount * (stop - start)
    fun lerp(start: Int, stop: Int, amount: Float) = lerp(start.toFloat(), stop.toFloat(), amount)

    fun sq(v: Float) = v * v

    fun sqrt(a: Float): Float
    {
        return kotlin.math.sqrt(a)
    }

    fun log(a: Float): Float {
        return kotlin.math.ln(a)
    }
    fun exp(a: Float): Float {
        return kotlin.math.exp(a)
    }
}
