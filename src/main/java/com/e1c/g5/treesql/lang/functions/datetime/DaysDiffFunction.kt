/*
 * Day-granularity variant of the shared date-time difference function, giving the base its node
 * description, chrono field and integer-like result descriptor.
 */
package com.e1c.g5.treesql.lang.functions.datetime

import com.e1c.g5.datalayer.typemirrors.DecimalTypeDescriptor
import com.e1c.g5.treesql.ast.expressions.IFunctionExpressionDescription
import java.math.BigDecimal
import org.threeten.bp.temporal.ChronoField
import org.threeten.bp.temporal.ChronoUnit
import org.threeten.bp.temporal.Temporal

object DaysDiffFunction : DateTimeDiffFunctionBase(suffix = "Days") {
    override val nodeDescription: IFunctionExpressionDescription
        get() = DateTimeDiffFunctionExpression.Days

    override val chronoField: ChronoField
        get() = ChronoField.DAY_OF_MONTH

    override val typeDescriptor: DecimalTypeDescriptor
        get() = DecimalTypeDescriptor.INT_LIKE

    override fun compute(argFirst: Any?, argSecond: Any?): BigDecimal? {
        // If either argument is null the result is null. Otherwise whole days are counted from the
        // first argument to the second, negative when the second is earlier: 2024-01-01 to
        // 2024-03-01 gives 60, and 23:00 to 01:00 the next day gives 0.
        return if (argFirst == null || argSecond == null) {
            null
        } else BigDecimal.valueOf(ChronoUnit.DAYS.between(argFirst as Temporal, argSecond as Temporal))
    }
}
