/*
 * Builds query expressions that relate a date-time value to the start of a calendar period at a
 * given precision, for structure-field transforms. getCompareExpressions returns equality
 * conditions that hold only when the value already sits on a period start. doTruncate rewrites the
 * value so its month and day move to that start. Both methods recurse from coarser to finer
 * precision: YEAR and QUARTER build on MONTH, MONTH builds on DAY, and recursion stops at DAY.
 * Subclasses can override either method to handle precisions that fall into the else branches.
 */
package com.e1c.g5.treesql.internal.lang.transformation.initialtransforms.structure

import com.e1c.g5.datalayer.typemirrors.StructuralTypeField
import com.e1c.g5.datalayer.typemirrors.StructuralTypeFieldRestriction
import com.e1c.g5.treesql.ast.expressions.ArithmeticExpression
import com.e1c.g5.treesql.ast.expressions.CompareExpression
import com.e1c.g5.treesql.ast.expressions.CompareOperator
import com.e1c.g5.treesql.ast.expressions.IExpression
import com.e1c.g5.treesql.ast.expressions.value.ConstantExpression
import com.e1c.g5.treesql.ast.expressions.value.DateTimePart
import com.e1c.g5.treesql.ast.misc.deepCopyChecked
import com.e1c.g5.treesql.lang.functions.datetime.DateTimePartChangeFunctionExpression
import com.e1c.g5.treesql.lang.functions.datetime.DateTimePartFunctionExpression
import com.e1c.g5rt.types.facets.DateTimePrecision
import com.e1c.g5rt.utils.common.LangAlias
import java.util.UUID

abstract class AbstractDateRestrictedValueTransform<T : StructuralTypeFieldRestriction>(
    langAlias: LangAlias, field: StructuralTypeField, restriction: T
) : StructureFieldTransform<T>(langAlias, field, restriction)  {

    /**
     * DAY and any unlisted precision return an empty list, meaning no condition. Each coarser
     * level adds one condition to the list from its finer level, so YEAR yields day_of_month = 1
     * and then month_of_year = 1.
     */
    protected open fun getCompareExpressions(precision: DateTimePrecision, value: IExpression): MutableList<IExpression> {
        return when(precision) {
            DateTimePrecision.DAY -> mutableListOf<IExpression>()
            DateTimePrecision.MONTH -> addCompareExpression(DateTimePrecision.DAY, DateTimePart.DAY_OF_MONTH, value)
            DateTimePrecision.QUARTER -> {
                // Day 1 comes from the MONTH conditions. For example, month 7 gives 7 % 3 = 1 and
                // passes, while month 8 gives 2 and fails.
                getCompareExpressions(DateTimePrecision.MONTH, value).apply {
                    // quarters start in months 1, 4, 7 and 10
                    add(CompareExpression(CompareOperator.EQ,
                        ArithmeticExpression.Description.modulo(
                            DateTimePartFunctionExpression(DateTimePart.MONTH_OF_YEAR, value.deepCopyChecked()),
                            3
                        ),
                        ConstantExpression.Description.number(1), true)
                    )
                }
            }
            DateTimePrecision.YEAR -> addCompareExpression(DateTimePrecision.MONTH, DateTimePart.MONTH_OF_YEAR, value)
            else -> mutableListOf()
        }
    }

    /**
     * Recurses to the finer precision first, so conditions appear from finest to coarsest, then
     * appends this level's check.
     */
    protected fun addCompareExpression(precision: DateTimePrecision,
                                       part: DateTimePart,
                                       expr: IExpression) = getCompareExpressions(precision, expr).apply {
        add(getCompareExpression(part, expr))
    }

    /**
     * Month and day count from one, so they are compared with 1, and any other part with 0. Each
     * comparison gets its own deep copy of the expression.
     */
    private fun getCompareExpression(part: DateTimePart, expr: IExpression): IExpression
            = CompareExpression(
                CompareOperator.EQ,
                DateTimePartFunctionExpression(part, expr.deepCopyChecked()),
                ConstantExpression.Description.number(
                    when(part) {
                        DateTimePart.MONTH_OF_YEAR -> 1
                        DateTimePart.DAY_OF_MONTH -> 1
                        else -> 0
                    }
                ),
                true
            )

    /**
     * The part-change calls are nested so the outermost one applies last: for YEAR the month is
     * set to 1, then the day. DAY returns the input itself.
     */
    protected open fun doTruncate(value: IExpression, precision: DateTimePrecision): IExpression {
        return when(precision) {
            DateTimePrecision.DAY -> value
            DateTimePrecision.MONTH -> {
                doTruncate(
                    DateTimePartChangeFunctionExpression(DateTimePart.DAY_OF_MONTH, value, ConstantExpression.Description.number(1)),
                    DateTimePrecision.DAY)
            }
            // For example, month 8 gives 8 - (8 - 1) % 3 = 7, and month 10 gives 10 - 0 = 10.
            DateTimePrecision.QUARTER -> {
                // move the month back to the first month of its quarter: month - (month - 1) % 3
                doTruncate(
                    DateTimePartChangeFunctionExpression(DateTimePart.MONTH_OF_YEAR, value,
                        ArithmeticExpression.Description.subtract(DateTimePartFunctionExpression(DateTimePart.MONTH_OF_YEAR, value.deepCopyChecked()),
                            ArithmeticExpression.Description.modulo(
                                ArithmeticExpression.Description.subtract(DateTimePartFunctionExpression(DateTimePart.MONTH_OF_YEAR, value.deepCopyChecked()), 1),
                                3))),
                    DateTimePrecision.MONTH)
            }
            DateTimePrecision.YEAR -> {
                doTruncate(
                    DateTimePartChangeFunctionExpression(DateTimePart.MONTH_OF_YEAR, value, ConstantExpression.Description.number(1)),
                    DateTimePrecision.MONTH)
            }
            else -> error("Precision $precision may not be handled in this abstract transform, override method and handle it in the subclass")
        }
    }
}

fun main() {
    println(UUID.randomUUID())
}
