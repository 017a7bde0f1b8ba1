/*
 * Defines one tree-SQL function per DateTimePeriod that truncates a date, time or date-time value
 * to the start of that period. getType picks the result type: for DAY it is a date-time with the
 * argument's nullability, and for every other period it is the argument's own type.
 * checkParameterDeclarations calls getType and then rejects a result type that the period's
 * isValidType refuses. compute branches on the runtime class of the argument to a per-kind helper.
 * It returns null for a null argument and rethrows any DateTimeException from the date library as
 * IllegalStateException with a localized message.
 */
package com.e1c.g5.treesql.lang.functions.datetime

import com.e1c.g5.datalayer.typemirrors.TypeMirrorDomain
import com.e1c.g5.datalayer.types.G5DateTimeConstraints.MIN_G5_TIME
import com.e1c.g5.treesql.ast.expressions.FunctionExpression
import com.e1c.g5.treesql.ast.expressions.IFunctionExpressionDescription
import com.e1c.g5.treesql.ast.expressions.value.DateTimePeriod
import com.e1c.g5.treesql.domain.QueryParamTerms
import com.e1c.g5.treesql.internal.lang.functions.FunctionParameterDeclaration
import com.e1c.g5.treesql.internal.lang.functions.FunctionSignature
import com.e1c.g5.treesql.internal.lang.functions.IComputableFunction
import com.e1c.g5.treesql.internal.lang.functions.IFunctionConstComputationDependencies
import com.e1c.g5.treesql.internal.lang.functions.IFunctionTypeComputationDependencies
import com.e1c.g5.treesql.internal.lang.functions.TreeSqlFunction
import com.e1c.g5.treesql.internal.lang.messages
import com.e1c.g5.treesql.internal.lang.validation.typeMirrorsToMessage
import com.e1c.g5.treesql.lang.createValidationException
import org.threeten.bp.DateTimeException
import org.threeten.bp.LocalDate
import org.threeten.bp.LocalDateTime
import org.threeten.bp.LocalTime

/**
 * The single parameter is declared as a date value for date periods and as a time value otherwise,
 * and the period supplies its accepted type natures and its English and Russian names.
 */
internal class DateTimePeriodStartFunction(
    val period: DateTimePeriod
) : TreeSqlFunction(
    period.enNameStart,
    period.ruNameStart,
    FunctionSignature(
        listOf(
            FunctionParameterDeclaration(
                if (period.isDateType) QueryParamTerms.DATE_VALUE else QueryParamTerms.TIME_VALUE,
                period.nullableTypeNatures
            )
        )
    )
), IComputableFunction {

    override val isExtension: Boolean
        get() = true

    override val nodeDescription: IFunctionExpressionDescription get() = DateTimePeriodStartFunctionExpression.descriptionOf(period)

    override fun getType(
        dependencies: IFunctionTypeComputationDependencies,
        node: FunctionExpression
    ): TypeMirrorDomain {
        // DAY on a plain date yields a date-time at MIN_G5_TIME in compute, so the type is widened
        // to localDateTime here to match.
        return if (period == DateTimePeriod.DAY) {
            TypeMirrorDomain.create(
                dependencies.typeMap,
                isNullable = dependencies.typeCalculator
                    .getExpressionType(dependencies.typeSystemContext, node.parameters.first())
                    .isNullable,
                baseTypeMirror = dependencies.typeMap.localDateTime
            )
        } else {
            // Other periods keep the input kind: QUARTER on a LocalDate gives a LocalDate, and on
            // a LocalDateTime it gives a LocalDateTime.
            dependencies.typeCalculator.getExpressionType(dependencies.typeSystemContext, node.parameters[0])
        }
    }

    /**
     * Constant folding ignores dependencies and node and truncates only the first argument.
     */
    override fun compute(dependencies: IFunctionConstComputationDependencies, node: FunctionExpression, arguments: List<Any?>): Any? {
        return compute(arguments[0])
    }

    override fun checkParameterDeclarations(
        dependencies: IFunctionTypeComputationDependencies,
        node: FunctionExpression
    ) {
        // Validation checks the computed result type rather than the raw argument type, so for DAY
        // it checks a date-time.
        val type = getType(dependencies, node)
        if (!period.isValidType(type)) {
            throw node.createValidationException(
                messages.unsupported_function_for_type(node.name.namePlain, typeMirrorsToMessage(dependencies.langAlias, type.typeSet))
            )
        }
    }

    fun compute(arg: Any?): Any? {
        @Suppress("Reformat")
        return arg?.let { arg ->
            try {
                // Argument classes other than the three date-time kinds end in
                // IllegalArgumentException, which the catch below does not wrap.
                when (arg) {
                    is LocalDate -> if (period == DateTimePeriod.DAY) LocalDateTime.of(arg, MIN_G5_TIME) else computeLocalDate(arg)
                    is LocalTime -> computeLocalTime(arg)
                    is LocalDateTime -> computeLocalDateTime(arg)
                    else -> throw IllegalArgumentException()
                }
            } catch (e: DateTimeException) {
                throw IllegalStateException(messages.datetime_operation_error_occurred(), e)
            }
        }
    }

    /**
     * For QUARTER, month 8 gives ((8 - 1) / 3) * 3 + 1 = 7, and months 1 to 3 all give 1; the day
     * is always reset to 1.
     */
    private fun computeLocalDate(arg: LocalDate) = when (period) {
        DateTimePeriod.YEAR -> LocalDate.of(arg.year, 1, 1)
        DateTimePeriod.MONTH -> LocalDate.of(arg.year, arg.month, 1)
        // first month of the quarter containing the date
        DateTimePeriod.QUARTER -> LocalDate.of(arg.year, ((arg.monthValue - 1) / 3) * 3 + 1, 1)
        else -> throw IllegalArgumentException()
    }

    /**
     * Fields below the period are dropped, nanoseconds included, so MINUTE on 13:47:22.5 gives
     * 13:47.
     */
    private fun computeLocalTime(arg: LocalTime) = when (period) {
        DateTimePeriod.HOUR -> LocalTime.of(arg.hour, 0)
        DateTimePeriod.MINUTE -> LocalTime.of(arg.hour, arg.minute)
        DateTimePeriod.SECOND -> LocalTime.of(arg.hour, arg.minute, arg.second)
        else -> throw IllegalArgumentException()
    }

    /**
     * DAY is tested before isDateType because computeLocalDate has no DAY case and would throw.
     * Date periods reset the time to MIN_G5_TIME, while time periods keep the date and truncate
     * only the time part.
     */
    private fun computeLocalDateTime(arg: LocalDateTime) = when {
        period == DateTimePeriod.DAY -> LocalDateTime.of(arg.toLocalDate(), MIN_G5_TIME)
        period.isDateType -> LocalDateTime.of(computeLocalDate(arg.toLocalDate()), MIN_G5_TIME)
        period.isTimeType -> LocalDateTime.of(arg.toLocalDate(), computeLocalTime(arg.toLocalTime()))
        else -> throw IllegalArgumentException()
    }
}
