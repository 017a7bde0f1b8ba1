/*
 * Converts an instant to a local date-time at the fixed UTC offset, both for typing and for
 * folding constant arguments. It takes only the instant. InstantToDateTimeFunction.optimize
 * rewrites a two-argument call with a constant UTC zone into this function's node, which links
 * back here through definition. Having no zone argument, it needs no zone validation and does no
 * rewrite of its own.
 */
package com.e1c.g5.treesql.lang.functions.datetime

import com.e1c.g5.datalayer.misc.TreeSqlComputationException
import com.e1c.g5.datalayer.typemirrors.PrimitiveTypeNature
import com.e1c.g5.datalayer.typemirrors.TypeMirrorDomain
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
import com.e1c.g5rt.types.base.DateTimeG5Type
import com.e1c.g5rt.types.base.InstantG5Type
import org.threeten.bp.DateTimeException
import org.threeten.bp.Instant
import org.threeten.bp.LocalDateTime
import org.threeten.bp.ZoneOffset

object InstantToDateTimeUtcFunction : TreeSqlFunction(
    "ToDateTimeUtc",
    FunctionSignature(
        listOf(instantToDateTimeUtcParameterDeclaration()),
    )
), IComputableFunction {
    override val nodeDescription: IFunctionExpressionDescription get() = InstantToDateTimeUtcFunctionExpression.Description

    /**
     * The result is a local date-time that is nullable exactly when the instant argument's type is
     * nullable.
     */
    override fun getType(dependencies: IFunctionTypeComputationDependencies, node: FunctionExpression): TypeMirrorDomain {
        return TypeMirrorDomain.create(
            dependencies.typeMap,
            dependencies.typeCalculator.getExpressionType(dependencies.typeSystemContext, node.parameters.first()).isNullable,
            dependencies.typeMap.localDateTime,
        )
    }

    /**
     * Exactly one argument is required. A null instant returns null, and any other non-Instant
     * value fails the require.
     */
    override fun compute(dependencies: IFunctionConstComputationDependencies, node: FunctionExpression, arguments: List<Any?>): LocalDateTime? {
        require(arguments.size == 1)

        val instant = arguments[0] ?: return null
        require(instant is Instant)

        // The minimal instant maps to the minimal date-time
        if (instant == InstantG5Type.MIN_VALUE) {
            return DateTimeG5Type.MIN_VALUE
        }

        try {
            // Example: an instant at 22:00 UTC yields 22:00 local time on the same day. A
            // DateTimeException is reported with the UTC zone's id in the message.
            return instant.atZone(ZoneOffset.UTC).toLocalDateTime()
        } catch (ex: DateTimeException) {
            throw TreeSqlComputationException(messages.timezone_operation_error_occurred(ZoneOffset.UTC.id), ex)
        }
    }
}

/**
 * The single parameter accepts the Instant or Null natures, the same as the instant parameter of
 * the zoned variant.
 */
private fun instantToDateTimeUtcParameterDeclaration() =
    FunctionParameterDeclaration(
        QueryParamTerms.INSTANT_VALUE,
        listOf(PrimitiveTypeNature.Instant, PrimitiveTypeNature.Null),
    )
