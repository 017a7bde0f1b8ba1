/*
 * Lets callers tell, from the expression alone, whether a time zone argument is a constant that
 * names UTC. Only literal constants are inspected; computed expressions always give false.
 */
package com.e1c.g5.treesql.lang.functions.datetime

import com.e1c.g5.datalayer.typemirrors.basevalues.StructuralValue
import com.e1c.g5.datalayer.typemirrors.g5.TIME_ZONE_G5_TYPE_MIRROR
import com.e1c.g5.treesql.ast.expressions.IExpression
import com.e1c.g5.treesql.ast.expressions.value.ConstantExpression

/**
 * Checks if IExpression is a constant UTC time zone expression.
 */
internal fun isUtcTimeZoneConstant(timeZoneParameter: IExpression): Boolean = timeZoneParameter.let {
    // Any non-constant, a non-StructuralValue, or a value of another type yields null from the
    // safe call, and comparing that with true gives false. single() throws if the data does not
    // hold exactly one element.
    it is ConstantExpression &&
        (it.value as? StructuralValue)
            ?.let { value ->
                value.type == TIME_ZONE_G5_TYPE_MIRROR &&
                    value.data.single().let { timeZone ->
                        require(timeZone is String)
                        // Matching is exact and case-sensitive, so an offset such as "+00:00"
                        // returns false.
                        when (timeZone) {
                            "Z", "UTC", "GMT", "UT" -> true
                            else -> false
                        }
                    }
            } == true
}
