/*
 * Implements the week-day shifting function over Дата or ДатаВремя values, with an optional
 * explicit beginning of week. Type checking runs first: checkParameterDeclarations ensures the day
 * and week-start arguments have the DayOfWeek type, and getType makes the result type equal to the
 * first argument's type. At evaluation, the public compute unwraps the structural day numbers and
 * passes them to the private compute, which does the shifting.
 */
package com.e1c.g5.treesql.lang.functions.datetime

import com.e1c.g5.datalayer.misc.ShortName
import com.e1c.g5.datalayer.misc.TreeSqlComputationException
import com.e1c.g5.datalayer.typemirrors.PrimitiveTypeNature
import com.e1c.g5.datalayer.typemirrors.TypeMirrorDomain
import com.e1c.g5.datalayer.typemirrors.basevalues.StructuralValue
import com.e1c.g5.datalayer.types.getName
import com.e1c.g5.treesql.ast.expressions.FunctionExpression
import com.e1c.g5.treesql.ast.expressions.IFunctionExpressionDescription
import com.e1c.g5.treesql.domain.QueryParamTerms
import com.e1c.g5.treesql.internal.lang.messages
import com.e1c.g5.treesql.internal.lang.functions.FunctionParameterDeclaration
import com.e1c.g5.treesql.internal.lang.functions.FunctionSignature
import com.e1c.g5.treesql.internal.lang.functions.IComputableFunction
import com.e1c.g5.treesql.internal.lang.functions.IFunctionConstComputationDependencies
import com.e1c.g5.treesql.internal.lang.functions.IFunctionTypeComputationDependencies
import com.e1c.g5.treesql.internal.lang.functions.TreeSqlFunction
import com.e1c.g5.treesql.lang.createValidationException
import com.e1c.g5rt.types.enums.DayOfWeekG5Enum
import com.e1c.g5rt.types.enums.DayOfWeekG5Type
import java.math.BigDecimal
import org.threeten.bp.DateTimeException
import org.threeten.bp.DayOfWeek
import org.threeten.bp.LocalDate
import org.threeten.bp.LocalDateTime

/**
 * СДнемНедели function: moves a date to the given day of its week.
 */
internal object WithDayOfWeekFunction : TreeSqlFunction(
    "WithDayOfWeek",
    "СДнемНедели",
    listOf(
        // СДнемНедели(Дата Or ДатаВремя Or Null, ДеньНедели).
        FunctionSignature(
            listOf(
                FunctionParameterDeclaration(
                    QueryParamTerms.DATE_VALUE,
                    listOf(
                        PrimitiveTypeNature.LocalDate,
                        PrimitiveTypeNature.LocalDateTime,
                        PrimitiveTypeNature.Null,
                    ),
                ),
                FunctionParameterDeclaration(
                    QueryParamTerms.DAY_OF_WEEK,
                    null,
                ),
            ),
        ),
        // СДнемНедели(Дата Or ДатаВремя Or Null, ДеньНедели, НачалоНедели).
        FunctionSignature(
            listOf(
                FunctionParameterDeclaration(
                    QueryParamTerms.DATE_VALUE,
                    listOf(
                        PrimitiveTypeNature.LocalDate,
                        PrimitiveTypeNature.LocalDateTime,
                        PrimitiveTypeNature.Null,
                    ),
                ),
                FunctionParameterDeclaration(
                    QueryParamTerms.DAY_OF_WEEK,
                    null,
                ),
                FunctionParameterDeclaration(
                    QueryParamTerms.BEGIN_OF_WEEK,
                    null,
                ),
            ),
        ),
    ),
), IComputableFunction {

    override val isExtension: Boolean
        get() = true

    override val nodeDescription: IFunctionExpressionDescription
        get() = WithDayOfWeekFunctionExpression.Description

    /**
     * Returns the type of the date argument, so a Null argument yields a Null-typed result.
     */
    override fun getType(
        dependencies: IFunctionTypeComputationDependencies,
        node: FunctionExpression,
    ): TypeMirrorDomain {
        return dependencies.typeCalculator.getExpressionType(
            dependencies.typeSystemContext,
            node.parameters[0],
        )
    }

    override fun compute(
        dependencies: IFunctionConstComputationDependencies,
        node: FunctionExpression,
        arguments: List<Any?>,
    ): Any? {
        // Each day-of-week argument is a StructuralValue whose data holds exactly one BigDecimal
        // number; anything else fails a require with IllegalArgumentException.
        require(arguments.size in 2..3)
        val value = arguments[1]
        require(value is StructuralValue)
        val number = value.data.single()
        require(number is BigDecimal)
        // The optional third argument is unwrapped the same way. When it is absent, null is passed
        // on and the private compute falls back to dependencies.beginOfWeek.
        val beginOfWeekValue = arguments.getOrNull(2)?.let { beginOfWeekValue ->
            require(beginOfWeekValue is StructuralValue)
            val beginOfWeekNumber = beginOfWeekValue.data.single()
            require(beginOfWeekNumber is BigDecimal)
            beginOfWeekNumber
        }
        return compute(
            dateValue = arguments[0],
            value = number,
            beginOfWeekValue = beginOfWeekValue,
            defaultBeginOfWeek = dependencies.beginOfWeek,
        )
    }

    override fun checkParameterDeclarations(
        dependencies: IFunctionTypeComputationDependencies,
        node: FunctionExpression,
    ) {
        checkParameterDeclaration(dependencies, node, parameterIndex = 1)
        // The third argument is checked only when the three-parameter signature is used.
        if (node.parameters.getOrNull(2) != null) {
            checkParameterDeclaration(dependencies, node, parameterIndex = 2)
        }
    }

    private fun checkParameterDeclaration(
        dependencies: IFunctionTypeComputationDependencies,
        node: FunctionExpression,
        parameterIndex: Int,
    ) {
        val type = dependencies.typeCalculator
            .getExpressionType(dependencies.typeSystemContext, node.parameters[parameterIndex])
        // Passes only when the type set has exactly one member whose host type is DayOfWeekG5Type,
        // so a union type or an untyped expression is rejected.
        if (!(
            type.typeSet.size == 1 &&
                dependencies.typeMirrorRegistry.getHostType(type.types.single()) == DayOfWeekG5Type
            )
        ) {
            // The message gives the found type, or the Null type name when the set is empty, then
            // the 1-based parameter position, the parameter name and the expected type name.
            throw node.createValidationException(
                messages.invalid_parameter_type_with_name(
                    type.typeSet.firstOrNull()?.getName(dependencies.langAlias) ?: dependencies.typeMap.null_.getName(
                        dependencies.langAlias,
                    ),
                    parameterIndex + 1,
                    ShortName.unqualified(QueryParamTerms.DAY_OF_WEEK.inLang(dependencies.langAlias)),
                    DayOfWeekG5Type.getName(dependencies.langAlias).fullName,
                ),
            )
        }
    }

    private fun compute(dateValue: Any?, value: BigDecimal, beginOfWeekValue: BigDecimal?, defaultBeginOfWeek: DayOfWeek): Any? {
        if (dateValue == null) {
            return null
        }
        // Only LocalDate and LocalDateTime are accepted; any other non-null value throws
        // IllegalArgumentException.
        val currentDayOfWeek = when (dateValue) {
            is LocalDate -> dateValue.dayOfWeek
            is LocalDateTime -> dateValue.dayOfWeek
            else -> throw IllegalArgumentException()
        }

        // Days are numbered from 1 by enum ordinal, the same numbering used for the target day and
        // the beginning of week.
        val currentDayOfWeekIndex = DayOfWeekG5Enum.fromJavaDayOfWeek(currentDayOfWeek).ordinal + 1L
        val dayNumber = value.toLong()
        // Returns the input object unchanged when it already falls on the target day.
        if (currentDayOfWeekIndex == dayNumber) {
            return dateValue
        }

        val beginOfWeekIndex = beginOfWeekValue?.toLong() ?: (DayOfWeekG5Enum.fromJavaDayOfWeek(defaultBeginOfWeek).ordinal + 1L)
        // Worked example with week start 3: from day 2 to target 6, the diff is 4, and 2 < 3
        // subtracts 7, giving -3. Day 2 is the last day of the week 3..7,1,2, so day 6 lies
        // earlier in it. From day 6 to target 2, the diff is -4, and 2 < 3 adds 7, giving +3.
        var dayDiff = dayNumber - currentDayOfWeekIndex
        if (dayNumber < beginOfWeekIndex) dayDiff += 7
        if (currentDayOfWeekIndex < beginOfWeekIndex) dayDiff -= 7

        // Shifting past the supported date range raises DateTimeException, which is rethrown as
        // TreeSqlComputationException with the datetime error message.
        try {
            return when (dateValue) {
                is LocalDate -> dateValue.plusDays(dayDiff)
                is LocalDateTime -> dateValue.plusDays(dayDiff)
                else -> throw IllegalArgumentException()
            }
        } catch (e: DateTimeException) {
            throw TreeSqlComputationException(
                messages.datetime_operation_error_occurred(),
                e,
            )
        }
    }

}
