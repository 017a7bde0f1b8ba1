/*
 * Enforces a date-time field's precision restriction, from millisecond up to year, on a value
 * assigned to it. transform returns a plain copy at millisecond precision. Otherwise RAISE_ERROR
 * builds an AND of comparison expressions inside a guarded value that reports the violation
 * message. CORRECT builds a chain of part-change expressions that set the finer time parts to
 * zero. The overrides of getCompareExpressions and doTruncate handle second through day by
 * stepping one unit finer at a time, and they hand month, quarter and year to the base class.
 */
package com.e1c.g5.treesql.internal.lang.transformation.initialtransforms.structure

import com.e1c.g5.datalayer.misc.LongName
import com.e1c.g5.datalayer.misc.ShortName
import com.e1c.g5.datalayer.misc.TextPosition
import com.e1c.g5.datalayer.typemirrors.RestrictedDateTimePrecision
import com.e1c.g5.datalayer.typemirrors.StructuralTypeField
import com.e1c.g5.datalayer.typemirrors.TypeMirrorDomain
import com.e1c.g5.datalayer.typemirrors.messages
import com.e1c.g5.treesql.ast.expressions.IExpression
import com.e1c.g5.treesql.ast.expressions.logical.LogicalMultiExpression
import com.e1c.g5.treesql.ast.expressions.logical.LogicalOperator
import com.e1c.g5.treesql.ast.expressions.value.ConstantExpression
import com.e1c.g5.treesql.ast.expressions.value.DateTimePart
import com.e1c.g5.treesql.ast.misc.asSynthetic
import com.e1c.g5.treesql.lang.functions.GuardedValueFunctionExpression
import com.e1c.g5.treesql.lang.functions.datetime.DateTimePartChangeFunctionExpression
import com.e1c.g5rt.types.facets.DateTimePrecision
import com.e1c.g5rt.types.facets.LimitsControl
import com.e1c.g5rt.utils.common.LangAlias

internal class RestrictedDateTimePrecisionTransform(
    langAlias: LangAlias,
    field: StructuralTypeField,
    restriction: RestrictedDateTimePrecision,
) : AbstractDateRestrictedValueTransform<RestrictedDateTimePrecision>(
    langAlias,
    field,
    restriction
) {
    override fun transform(valueType: TypeMirrorDomain, value: IExpression): IExpression {
        // Millisecond is the finest precision, so there is nothing to check or cut off; a copy is
        // still returned, as on the other paths.
        if (restriction.precision == DateTimePrecision.MILLISECOND) {
            return value.deepCopyRaw(false) as IExpression
        }

        return when (restriction.controlStrategy) {
            LimitsControl.RAISE_ERROR -> addPrecisionCheck(value)
            LimitsControl.CORRECT -> truncate(value, restriction.precision)
        }
    }

    /**
     * Each case passes addCompareExpression the next finer precision and the time part that must
     * be zero at the requested one; for example, HOUR passes MINUTE and MINUTE_OF_HOUR.
     * MILLISECOND yields an empty list, and the remaining precisions go to the base class.
     */
    override fun getCompareExpressions(
        precision: DateTimePrecision,
        value: IExpression
    ): MutableList<IExpression> {
        return when (precision) {
            DateTimePrecision.MILLISECOND -> mutableListOf()
            DateTimePrecision.SECOND -> addCompareExpression(
                DateTimePrecision.MILLISECOND,
                DateTimePart.MILLI_OF_SECOND,
                value
            )
            DateTimePrecision.MINUTE -> addCompareExpression(
                DateTimePrecision.SECOND,
                DateTimePart.SECOND_OF_MINUTE,
                value
            )
            DateTimePrecision.HOUR -> addCompareExpression(
                DateTimePrecision.MINUTE,
                DateTimePart.MINUTE_OF_HOUR,
                value
            )
            DateTimePrecision.DAY -> addCompareExpression(
                DateTimePrecision.HOUR,
                DateTimePart.HOUR_OF_DAY,
                value
            )
            else -> return super.getCompareExpressions(precision, value)
        }
    }

    /**
     * No DateToDateTimeFunctionExpression widening is done here: the conditions are built on the
     * value directly and joined with AND, so all of them must hold.
     */
    private fun addPrecisionCheck(value: IExpression): IExpression {
        val check = LogicalMultiExpression.Description.create(
            LogicalOperator.AND,
            getCompareExpressions(restriction.precision, value)
        )

        // The guarded value is a separate copy, so the returned synthetic node does not reuse the
        // input node itself.
        return GuardedValueFunctionExpression(
            check,
            getErrorMessage(value.position),
            true,
            value.deepCopyRaw(false) as IExpression
        ).asSynthetic()
    }

    /**
     * Sets one part to zero and recurses one step finer until MILLISECOND returns the built
     * expression, so each level wraps the previous change; month, quarter and year go to the base
     * class unchanged. Example at HOUR: 13:45:30.250 has its minute cleared (13:00:30.250), then
     * its second (13:00:00.250), then its millisecond (13:00:00.000).
     */
    override fun doTruncate(value: IExpression, precision: DateTimePrecision): IExpression {
        return when (precision) {
            // Base case of the recursion: there is nothing finer than a millisecond to clear.
            DateTimePrecision.MILLISECOND -> value
            DateTimePrecision.SECOND -> doTruncate(
                DateTimePartChangeFunctionExpression(
                    DateTimePart.MILLI_OF_SECOND,
                    value,
                    ConstantExpression.Description.number(0)
                ),
                DateTimePrecision.MILLISECOND
            )
            DateTimePrecision.MINUTE -> doTruncate(
                DateTimePartChangeFunctionExpression(
                    DateTimePart.SECOND_OF_MINUTE,
                    value,
                    ConstantExpression.Description.number(0)
                ),
                DateTimePrecision.SECOND
            )
            DateTimePrecision.HOUR -> doTruncate(
                DateTimePartChangeFunctionExpression(
                    DateTimePart.MINUTE_OF_HOUR,
                    value,
                    ConstantExpression.Description.number(0)
                ),
                DateTimePrecision.MINUTE
            )
            DateTimePrecision.DAY -> doTruncate(
                DateTimePartChangeFunctionExpression(
                    DateTimePart.HOUR_OF_DAY,
                    value,
                    ConstantExpression.Description.number(0)
                ),
                DateTimePrecision.HOUR
            )
            else -> super.doTruncate(value, precision)
        }
    }

    /**
     * Copies the input once; doTruncate only wraps new nodes around that copy, so no further
     * copies are needed.
     */
    private fun truncate(value: IExpression, precision: DateTimePrecision): IExpression {
        return doTruncate(value.deepCopyRaw(false) as IExpression, precision)
    }

    /**
     * Covers all eight DateTimePrecision constants with no else branch, so any new constant must
     * get a message here; position is not used.
     */
    @Suppress("WHEN_ENUM_CAN_BE_NULL_IN_JAVA")
    override fun getViolationMessage(position: TextPosition?, structureTypeName: LongName, fieldName: ShortName): String {
        return when (restriction.precision) {
            DateTimePrecision.MILLISECOND -> messages.invalid_date_time_ms_precision_restriction(
                structureTypeName,
                fieldName.namePlain
            )
            DateTimePrecision.SECOND -> messages.invalid_date_time_sec_precision_restriction(
                structureTypeName,
                fieldName.namePlain
            )
            DateTimePrecision.MINUTE -> messages.invalid_date_time_min_precision_restriction(
                structureTypeName,
                fieldName.namePlain
            )
            DateTimePrecision.HOUR -> messages.invalid_date_time_hour_precision_restriction(
                structureTypeName,
                fieldName.namePlain
            )
            DateTimePrecision.DAY -> messages.invalid_date_time_day_precision_restriction(
                structureTypeName,
                fieldName.namePlain
            )
            DateTimePrecision.MONTH -> messages.invalid_date_time_month_precision_restriction(
                structureTypeName,
                fieldName.namePlain
            )
            DateTimePrecision.QUARTER -> messages.invalid_date_time_quart_precision_restriction(
                structureTypeName,
                fieldName.namePlain
            )
            DateTimePrecision.YEAR -> messages.invalid_date_time_year_precision_restriction(
                structureTypeName,
                fieldName.namePlain
            )
        }
    }
}
