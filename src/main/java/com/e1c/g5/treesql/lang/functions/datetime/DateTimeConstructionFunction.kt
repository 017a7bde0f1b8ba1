/*
 * Defines the constant-computable query function that builds a LocalDateTime from seven numeric
 * arguments, in the order year, month, day, hour, minute, second, nanosecond. The signature from
 * dateTimeConstructionParameterDeclarations fixes that order and accepts Decimal, Long or Integer
 * in each slot. getType reports a local date-time type without looking at the arguments. compute
 * hands the evaluated arguments to computeInt, which validates the date parts and then uses
 * getTimeComponents for the time parts. An out-of-range part raises TreeSqlValidationException
 * positioned at that argument's source text.
 */
package com.e1c.g5.treesql.lang.functions.datetime

import com.e1c.g5.datalayer.misc.TextPosition
import com.e1c.g5.datalayer.misc.TreeSqlValidationException
import com.e1c.g5.datalayer.typemirrors.PrimitiveTypeNature
import com.e1c.g5.datalayer.typemirrors.TypeMirrorDomain
import com.e1c.g5.treesql.ast.expressions.FunctionExpression
import com.e1c.g5.treesql.domain.QueryParamTerms
import com.e1c.g5.treesql.internal.lang.functions.FunctionParameterDeclaration
import com.e1c.g5.treesql.internal.lang.functions.FunctionSignature
import com.e1c.g5.treesql.internal.lang.functions.IComputableFunction
import com.e1c.g5.treesql.internal.lang.functions.IFunctionConstComputationDependencies
import com.e1c.g5.treesql.internal.lang.functions.IFunctionTypeComputationDependencies
import com.e1c.g5.treesql.internal.lang.functions.TreeSqlFunction
import com.e1c.g5.treesql.internal.lang.functions.messages
import java.math.BigDecimal
import org.threeten.bp.LocalDateTime

object DateTimeConstructionFunction : TreeSqlFunction(
    DATE_TIME,
    DATE_TIME,
    FunctionSignature(dateTimeConstructionParameterDeclarations())
), IComputableFunction {

    /**
     * Gives the source position of the argument at index so a validation error points at the
     * offending argument. The position may be null, and the index must exist in node.parameters.
     */
    private fun parameterPosition(node: FunctionExpression, index: Int): TextPosition? {
        return node.parameters[index].position
    }

    /**
     * The result type is built only from the type map's local date-time entry, whatever the
     * argument types are.
     */
    override fun getType(dependencies: IFunctionTypeComputationDependencies, node: FunctionExpression): TypeMirrorDomain {
        return TypeMirrorDomain.create(dependencies.typeMap, dependencies.typeMap.localDateTime)
    }

    /**
     * Expects a BigDecimal at index. intValueExact throws ArithmeticException for a fractional
     * value such as 2.5 or for one outside Int range, so such input fails before any range check
     * below.
     */
    private fun getIntParameter(parameters: List<Any?>, index: Int): Int {
        return (parameters[index] as BigDecimal).intValueExact()
    }

    /**
     * Carries the validated time parts so computeInt can destructure them in one step.
     */
    private data class TimeComponents(val hour: Int, val minute: Int, val second: Int, val nano: Int)

    /**
     * Reads indices 3 to 6 in order and stops at the first failure, so when both hour and minute
     * are bad only the hour error is reported.
     */
    private fun getTimeComponents(node: FunctionExpression, parameters: List<Any?>): TimeComponents {
        val hour: Int = getIntParameter(parameters, 3)
        /**
         * Example: hour 24 fails here, and the error points at the fourth argument.
         */
        if (!(0 <= hour && hour <= 23)) {
            throw TreeSqlValidationException(parameterPosition(node, 3), messages.invalid_hour_value())
        }

        val minute: Int = getIntParameter(parameters, 4)
        if (!(0 <= minute && minute <= 59)) {
            throw TreeSqlValidationException(parameterPosition(node, 4), messages.invalid_minute_value())
        }

        val second: Int = getIntParameter(parameters, 5)
        if (!(0 <= second && second <= 59)) {
            throw TreeSqlValidationException(parameterPosition(node, 5), messages.invalid_second_value())
        }

        val nano: Int = getIntParameter(parameters, 6)
        /**
         * Nanoseconds must lie in the half-open range 0 to 999999999, which is less than one full
         * second.
         */
        if (!(0 <= nano && nano < 1000000000)) {
            throw TreeSqlValidationException(parameterPosition(node, 6), messages.invalid_second_value())
        }

        return TimeComponents(hour, minute, second, nano)
    }

    /**
     * These checks run before LocalDateTime.of, so a bad part is reported against its own argument
     * rather than surfacing as a library exception.
     */
    private fun computeInt(node: FunctionExpression, parameters: List<Any?>): LocalDateTime {
        val year: Int = getIntParameter(parameters, 0)
        // Years are limited to four digits, from 0 through 9999.
        if (!(0 <= year && year <= 9999)) {
            throw TreeSqlValidationException(parameterPosition(node, 0), messages.invalid_year_value())
        }

        val month: Int = getIntParameter(parameters, 1)
        if (!(1 <= month && month <= 12)) {
            throw TreeSqlValidationException(parameterPosition(node, 1), messages.invalid_month_value())
        }

        val day: Int = getIntParameter(parameters, 2)
        // The day bound depends on both year and month, which is why those two are validated first
        // and day is checked last among the date parts.
        val maxDay = getMaxDay(year, month)
        if (!(1 <= day && day <= maxDay)) {
            throw TreeSqlValidationException(parameterPosition(node, 2), messages.invalid_day_value())
        }

        val (hour, minute, second, nano) = getTimeComponents(node, parameters)

        return LocalDateTime.of(year, month, day, hour, minute, second, nano)
    }

    /**
     * Called with already-evaluated constant arguments. dependencies is not used, so the result
     * depends only on the seven values.
     */
    override fun compute(dependencies: IFunctionConstComputationDependencies, node: FunctionExpression, arguments: List<Any?>): LocalDateTime {
        return computeInt(node, arguments)
    }
}

/**
 * The order of this list defines indices 0 to 6, which computeInt, getTimeComponents and the
 * accessors of DateTimeConstructionFunctionExpression all rely on. Reordering it would shift every
 * check.
 */
private fun dateTimeConstructionParameterDeclarations(): List<FunctionParameterDeclaration> {
    return listOf(
        FunctionParameterDeclaration(QueryParamTerms.YEAR, listOf(PrimitiveTypeNature.Decimal, PrimitiveTypeNature.Long, PrimitiveTypeNature.Integer)),
        FunctionParameterDeclaration(QueryParamTerms.MONTH, listOf(PrimitiveTypeNature.Decimal, PrimitiveTypeNature.Long, PrimitiveTypeNature.Integer)),
        FunctionParameterDeclaration(QueryParamTerms.DAY, listOf(PrimitiveTypeNature.Decimal, PrimitiveTypeNature.Long, PrimitiveTypeNature.Integer)),

        FunctionParameterDeclaration(QueryParamTerms.HOUR, listOf(PrimitiveTypeNature.Decimal, PrimitiveTypeNature.Long, PrimitiveTypeNature.Integer)),
        FunctionParameterDeclaration(QueryParamTerms.MINUTE, listOf(PrimitiveTypeNature.Decimal, PrimitiveTypeNature.Long, PrimitiveTypeNature.Integer)),
        FunctionParameterDeclaration(QueryParamTerms.SECOND, listOf(PrimitiveTypeNature.Decimal, PrimitiveTypeNature.Long, PrimitiveTypeNature.Integer)),
        FunctionParameterDeclaration(QueryParamTerms.NANOSECOND, listOf(PrimitiveTypeNature.Decimal, PrimitiveTypeNature.Long, PrimitiveTypeNature.Integer))
    )
}
