/*
 * Singleton query function that adds a Duration to an Instant. getType reports an instant that is
 * nullable when any parameter's type is nullable. compute evaluates constant arguments: it
 * requires exactly two, returns null if either is null, and otherwise returns the instant advanced
 * by the duration.
 */
package com.e1c.g5.treesql.lang.functions.datetime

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
import org.threeten.bp.Duration
import org.threeten.bp.Instant

object InstantAddDurationFunction
    : TreeSqlFunction(name = "InstantAdd",
    signature = FunctionSignature(
        parameters = listOf(
            FunctionParameterDeclaration(
                name = QueryParamTerms.INSTANT_VALUE,
                typeNatures = listOf(
                    PrimitiveTypeNature.Instant,
                    PrimitiveTypeNature.Null
                )
            ),
            FunctionParameterDeclaration(
                name = QueryParamTerms.DURATION_VALUE,
                typeNatures = listOf(
                    PrimitiveTypeNature.Duration,
                    PrimitiveTypeNature.Null
                )
            )
        )
    )
), IComputableFunction {
    override fun getType(dependencies: IFunctionTypeComputationDependencies, node: FunctionExpression): TypeMirrorDomain {
        // Nullability is the OR over both parameters, matching compute returning null when either
        // argument is null.
        return dependencies.typeMap.let { TypeMirrorDomain.create(it, node.parameters.any { p -> dependencies.typeCalculator.getExpressionType(dependencies.typeSystemContext, p).isNullable }, it.instant) }
    }

    override fun compute(
        dependencies: IFunctionConstComputationDependencies,
        node: FunctionExpression,
        arguments: List<Any?>
    ): Any? {
        // require throws IllegalArgumentException when the argument count differs from the
        // two-parameter signature.
        require(arguments.size == 2)
        val instant = arguments[0] ?: return null
        val duration = arguments[1] ?: return null
        // Reached only with both arguments non-null; any other runtime type fails this require.
        require(instant is Instant && duration is Duration)
        // Example: an Instant at epoch second 0 plus a Duration of 90 seconds gives epoch second
        // 90. Instant.plus throws DateTimeException when the result leaves Instant's range.
        return instant.plus(duration)
    }
}
