// Stand-in for the platform's runtime: only the members this library calls.
package com.e1c.g5rt.utils.common

import java.math.BigDecimal
import java.math.RoundingMode

/**
 * Decimal helpers of the query language. Results never carry a negative scale, so they print
 * without an exponent.
 */
object BigDecimalUtil {
    fun valueOf(value: Int): BigDecimal = BigDecimal.valueOf(value.toLong())

    /**
     * Drops trailing fractional zeros: 1.500 gives 1.5 and 1E+3 gives 1000.
     */
    fun normalize(value: BigDecimal): BigDecimal = nonNegativeScale(value.stripTrailingZeros())

    /**
     * Rounds to [scale] fractional digits; a negative scale rounds left of the point, so 1250 with
     * -2 gives 1300 (HALF_UP).
     */
    fun round(value: BigDecimal, scale: Int, mode: RoundingMode = RoundingMode.HALF_UP): BigDecimal =
        nonNegativeScale(value.setScale(scale, mode))

    /**
     * The integer part, rounded toward zero: 2.7 gives 2 and -2.7 gives -2.
     */
    fun intPart(value: BigDecimal): BigDecimal = value.setScale(0, RoundingMode.DOWN)

    private fun nonNegativeScale(value: BigDecimal): BigDecimal = if (value.scale() < 0) value.setScale(0) else value
}
