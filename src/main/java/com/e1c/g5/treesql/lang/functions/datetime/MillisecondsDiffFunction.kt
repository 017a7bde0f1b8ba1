/*
 * Computes the signed number of whole milliseconds between two date or date-time values. It plugs
 * into DateTimeDiffFunctionBase by supplying the node description, the millisecond field and a
 * long-like decimal result type.
 */
package com.e1c.g5.treesql.lang.functions.datetime

import com.e1c.g5.datalayer.typemirrors.DecimalTypeDescriptor
import com.e1c.g5.treesql.ast.expressions.IFunctionExpressionDescription
import com.e1c.g5.treesql.internal.lang.messages
import java.math.BigDecimal
import org.threeten.bp.DateTimeException
import org.threeten.bp.LocalDate
import org.threeten.bp.LocalDateTime
import org.threeten.bp.temporal.ChronoField
import org.threeten.bp.temporal.ChronoUnit
import org.threeten.bp.temporal.Temporal

internal object MillisecondsDiffFunction : DateTimeDiffFunctionBase("Milliseconds") {
    override val nodeDescription: IFunctionExpressionDescription
        get() = DateTimeDiffFunctionExpression.Milliseconds
    override val chronoField: ChronoField
        get() = ChronoField.MILLI_OF_SECOND
    override val typeDescriptor: DecimalTypeDescriptor
        get() = DecimalTypeDescriptor.LONG_LIKE

    override fun compute(argFirst: Any?, argSecond: Any?): BigDecimal? {
        if (argFirst == null || argSecond == null) {
            return null
        }
        // A LocalDate is widened to its start of day, so a date can be compared with a date-time.
        // For example, a date against 00:00:00.250 of the same day gives 250.
        val first = (argFirst as? LocalDate)?.atStartOfDay() ?: argFirst as Temporal
        val second = (argSecond as? LocalDate)?.atStartOfDay() ?: argSecond as Temporal
        try {
            // The result is negative when the second value is earlier than the first.
            return BigDecimal.valueOf(ChronoUnit.MILLIS.between(first, second))
        } catch (e: DateTimeException) {
            // A DateTimeException, such as one caused by temporals that cannot be compared,
            // surfaces as IllegalStateException with the localized datetime error message.
            throw IllegalStateException(messages.datetime_operation_error_occurred(), e)
        }
    }
}
