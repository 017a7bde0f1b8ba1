/*
 * Defines a query function that adds an amount of one date or time part to a date, time or
 * date-time value, with one instance per DateTimePart. The signature takes a date or time operand,
 * chosen by part.isDate, and a Decimal amount. The result type is the operand's type, and
 * checkParameterDeclarations rejects operand types the part does not accept. Constant evaluation
 * passes both arguments to the private compute, which dispatches on the operand's runtime class.
 */
package com.e1c.g5.treesql.lang.functions.datetime

import com.e1c.g5.datalayer.typemirrors.PrimitiveTypeNature
import com.e1c.g5.datalayer.typemirrors.TypeMirrorDomain
import com.e1c.g5.treesql.ast.IQueryNode
import com.e1c.g5.treesql.ast.expressions.FunctionExpression
import com.e1c.g5.treesql.ast.expressions.IExpression
import com.e1c.g5.treesql.ast.expressions.IFunctionExpressionDescription
import com.e1c.g5.treesql.ast.expressions.value.DateTimePart
import com.e1c.g5.treesql.domain.QueryParamTerms
import com.e1c.g5.treesql.internal.lang.messages
import com.e1c.g5.treesql.internal.lang.functions.FunctionParameterDeclaration
import com.e1c.g5.treesql.internal.lang.functions.FunctionSignature
import com.e1c.g5.treesql.internal.lang.functions.IComputableFunction
import com.e1c.g5.treesql.internal.lang.functions.IFunctionConstComputationDependencies
import com.e1c.g5.treesql.internal.lang.functions.IFunctionTypeComputationDependencies
import com.e1c.g5.treesql.internal.lang.functions.TreeSqlFunction
import com.e1c.g5.treesql.internal.lang.validation.typeMirrorsToMessage
import com.e1c.g5.treesql.lang.createValidationException
import org.threeten.bp.DateTimeException
import org.threeten.bp.LocalDate
import org.threeten.bp.LocalDateTime
import org.threeten.bp.LocalTime
import java.math.BigDecimal

class DateTimeAddFunction(
    val part : DateTimePart
) : TreeSqlFunction(
    part.enAddFunctionName,
    part.ruAddFunctionName,
    FunctionSignature(
        listOf(
            FunctionParameterDeclaration(
                if (part.isDate) QueryParamTerms.DATE_VALUE else QueryParamTerms.TIME_VALUE, part.nullableTypeNatures
            ),
            FunctionParameterDeclaration(QueryParamTerms.VALUE, listOf(PrimitiveTypeNature.Decimal))
        )
    )
), IComputableFunction {
    override val isExtension: Boolean
        get() = true

    override val nodeDescription: IFunctionExpressionDescription
        get() = DateTimeAddFunctionExpression.descriptionOf(this.part)

    /**
     * The result type is whatever the type calculator gives for the first parameter, so adding to
     * a date yields the same type as that date expression.
     */
    override fun getType(
        dependencies: IFunctionTypeComputationDependencies,
        node: FunctionExpression
    ): TypeMirrorDomain {
        return dependencies.typeCalculator.getExpressionType(
            dependencies.typeSystemContext,
            node.parameters[0]
        )
    }

    override fun compute(
        dependencies: IFunctionConstComputationDependencies,
        node: FunctionExpression,
        arguments: List<Any?>
    ): Any? {
        return compute(arguments[0], arguments[1])
    }

    override fun checkParameterDeclarations(
        dependencies: IFunctionTypeComputationDependencies,
        node: FunctionExpression
    ) {
        // The operand type comes from getType, so validation and result typing use the same
        // computed type.
        val type = this.getType(dependencies, node)

        if (!part.isValidType(type)) {
            throw node.createValidationException(
                messages.unsupported_function_for_type(
                    node.name.namePlain,
                    typeMirrorsToMessage(dependencies.langAlias, type.typeSet)
                )
            )
        }
    }

    private fun compute(argOperand: Any?, amount: Any?): Any? {
        // A null operand yields null whatever the amount is.
        if (argOperand == null) {
            return null
        }
        // Any non-BigDecimal amount, including null, fails here with IllegalArgumentException
        // before any arithmetic.
        require(amount is BigDecimal)
        try {
            return when (argOperand) {
                is LocalDate -> {
                    // BigDecimal.toLong drops the fraction, so an amount of 2.7 adds 2 of the
                    // part's base unit, and -1.5 subtracts 1.
                    argOperand.plus(amount.toLong(), part.chronoField.baseUnit)
                }
                is LocalTime -> {
                    argOperand.plus(amount.toLong(), part.chronoField.baseUnit)
                }
                is LocalDateTime -> {
                    argOperand.plus(amount.toLong(), part.chronoField.baseUnit)
                }
                else -> throw IllegalArgumentException()
            }
        } catch (e: DateTimeException) {
            // Overflow past the supported range, or a unit the value's class cannot take, raises
            // DateTimeException, which is rethrown with a localized message and the original as
            // cause.
            throw IllegalStateException(messages.datetime_operation_error_occurred(), e)
        }
    }
}
