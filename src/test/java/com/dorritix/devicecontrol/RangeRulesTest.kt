/*
 * Checks the range and math helpers: linear mapping between ranges with half-up rounding and no
 * clamping, percentages, and normalizing and interpolating between two ends.
 */
package com.dorritix.devicecontrol

import com.dorritix.common.Percentage
import com.dorritix.devicecontrol.util.MathUtils
import com.dorritix.devicecontrol.util.RangeUtils
import org.junit.Assert.assertEquals
import org.junit.Assert.assertThrows
import org.junit.Test

/** The range and math rules under the brightness and volume controllers. */
class RangeRulesTest {
    @Test fun rangesMapLinearlyRoundHalfUpAndExtrapolate() {
        // 5 of 0..10 is halfway, 127.5 of 0..255, which rounds half up to 128.
        assertEquals(128, RangeUtils.mapToRange(5, 0, 10, 0, 255))
        // The low end of the source range maps to the low end of the target.
        assertEquals(1, RangeUtils.mapToRange(1, 1, 10, 1, 255))
        // Values outside the source range are not clamped: 1.5 on 0..1 maps to 15 on 0..10.
        assertEquals(15f, RangeUtils.mapToRange(1.5f, 0f, 1f, 0f, 10f), 0f)
        assertEquals(Percentage(25f), RangeUtils.getPercentage(5, 0, 20))
        // A source range with no width, 2..2, is rejected instead of dividing by zero.
        assertThrows(IllegalArgumentException::class.java) { RangeUtils.mapToRange(2, 2, 2, 0, 10) }
        // `norm` takes start, end and value: (2 − 0) / (8 − 0) = 0.25.
        assertEquals(0.25f, MathUtils.norm(0, 8, 2), 0f)
        // `lerp` goes halfway from 2 to 10: 6.
        assertEquals(6f, MathUtils.lerp(2, 10, 0.5f), 0f)
    }
}
