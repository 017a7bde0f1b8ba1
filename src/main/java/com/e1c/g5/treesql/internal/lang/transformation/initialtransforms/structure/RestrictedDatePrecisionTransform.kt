/*
 * Rewrites a value assigned to a date field so that it obeys the field's date precision
 * restriction (day, month, quarter or year). transform chooses the path. At day precision it
 * returns a plain copy. Otherwise the control strategy either wraps the value in a guarded
 * expression that reports the violation message when the check fails, or replaces the value with a
 * truncated one. Both paths widen the date to a date-time and map the precision with
 * toDateTimePrecision. They then reuse the inherited date-time comparison or truncation builders,
 * and truncation narrows the result back to a date.
 */
package com.e1c.g5.treesql.internal.lang.transformation.initialtransforms.structure

import com.e1c.g5.datalayer.misc.LongName
import com.e1c.g5.datalayer.misc.ShortName
import com.e1c.g5.datalayer.misc.TextPosition
import com.e1c.g5.datalayer.typemirrors.RestrictedDatePrecision
import com.e1c.g5.datalayer.typemirrors.StructuralTypeField
import com.e1c.g5.datalayer.typemirrors.TypeMirrorDomain
import com.e1c.g5.datalayer.typemirrors.messages
import com.e1c.g5.treesql.ast.expressions.IExpression
import com.e1c.g5.treesql.ast.expressions.logical.LogicalMultiExpression
import com.e1c.g5.treesql.ast.expressions.logical.LogicalOperator
import com.e1c.g5.treesql.ast.misc.asSynthetic
import com.e1c.g5.treesql.lang.functions.GuardedValueFunctionExpression
import com.e1c.g5.treesql.lang.functions.datetime.DateTimeToDateFunctionExpression
import com.e1c.g5.treesql.lang.functions.datetime.DateToDateTimeFunctionExpression
import com.e1c.g5rt.types.facets.DatePrecision
import com.e1c.g5rt.types.facets.DateTimePrecision
import com.e1c.g5rt.types.facets.LimitsControl
import com.e1c.g5rt.utils.common.LangAlias

internal class RestrictedDatePrecisionTransform(
    langAlias: LangAlias,
    field: StructuralTypeField,
    restriction: RestrictedDatePrecision,
) : AbstractDateRestrictedValueTransform<RestrictedDatePrecision>(
    langAlias,
    field,
    restriction
) {
    override fun transform(valueType: TypeMirrorDomain, value: IExpression): IExpression {
        // Day precision needs neither a check nor truncation, so only a fresh copy is returned, as
        // on the other paths, rather than the input node itself.
        if (restriction.precision == DatePrecision.DAY) {
            return value.deepCopyRaw(false) as IExpression
        }

        // RAISE_ERROR keeps the value but guards it with a check, while CORRECT replaces it with a
        // truncated value.
        return when (restriction.controlStrategy) {
            LimitsControl.RAISE_ERROR -> addPrecisionCheck(value)
            LimitsControl.CORRECT -> truncate(value)
        }
    }

    private fun addPrecisionCheck(value: IExpression): IExpression {
        // The inherited comparisons work on date-time precisions, so the date is first widened
        // with DateToDateTimeFunctionExpression and the precision mapped; the resulting conditions
        // are joined with AND, so every one of them must hold.
        val check = LogicalMultiExpression.Description.create(
            LogicalOperator.AND,
            getCompareExpressions(
                toDateTimePrecision(),
                DateToDateTimeFunctionExpression(value.deepCopyRaw(false) as IExpression)
            )
        )

        // The guard takes the check, the message built for the value's source position and a
        // separate copy of the value, so each use of the value in the new tree gets its own copy;
        // asSynthetic marks the node as generated.
        return GuardedValueFunctionExpression(
            check,
            getErrorMessage(value.position),
            true,
            value.deepCopyRaw(false) as IExpression
        ).asSynthetic()
    }

    /**
     * One-to-one mapping with no else branch, so any new DatePrecision constant must be added here
     * as well.
     */
    private fun toDateTimePrecision() : DateTimePrecision = when(restriction.precision) {
        DatePrecision.DAY -> DateTimePrecision.DAY
        DatePrecision.MONTH -> DateTimePrecision.MONTH
        DatePrecision.QUARTER -> DateTimePrecision.QUARTER
        DatePrecision.YEAR -> DateTimePrecision.YEAR
    }

    /**
     * Example with MONTH: the date is widened to a date-time, truncated by the inherited
     * doTruncate at DateTimePrecision.MONTH, then narrowed back with
     * DateTimeToDateFunctionExpression so the field still receives a date.
     */
    private fun truncate(expr: IExpression): IExpression = DateTimeToDateFunctionExpression(
        doTruncate(
            DateToDateTimeFunctionExpression(expr.deepCopyRaw(false) as IExpression),
            toDateTimePrecision()
        )
    )

    @Suppress("WHEN_ENUM_CAN_BE_NULL_IN_JAVA")
    override fun getViolationMessage(position: TextPosition?, structureTypeName: LongName, fieldName: ShortName): String =
        when (restriction.precision) {
            DatePrecision.DAY -> messages.invalid_date_day_precision_restriction(structureTypeName, fieldName.namePlain)
            DatePrecision.MONTH -> messages.invalid_date_month_precision_restriction(structureTypeName, fieldName.namePlain)
            DatePrecision.QUARTER -> messages.invalid_date_quart_precision_restriction(structureTypeName, fieldName.namePlain)
            DatePrecision.YEAR -> messages.invalid_date_year_precision_restriction(structureTypeName, fieldName.namePlain)
        }
}
