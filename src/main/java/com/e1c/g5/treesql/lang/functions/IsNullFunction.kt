/*
 * Implements type inference, constant folding and simplification for the two-argument IsNull
 * function, whose nodes are IsNullFunctionExpression. getType derives the result from both
 * argument types. compute returns the first non-null constant argument. optimize replaces the
 * whole call with its first argument when that argument's type cannot be null. getType and
 * optimize both obtain argument types from the type calculator within the given type-system
 * context.
 */
package com.e1c.g5.treesql.lang.functions

import com.e1c.g5.datalayer.typemirrors.TypeMirrorDomain
import com.e1c.g5.treesql.ast.withoutParent
import com.e1c.g5.treesql.ast.expressions.FunctionExpression
import com.e1c.g5.treesql.ast.expressions.IExpression
import com.e1c.g5.treesql.ast.expressions.IFunctionExpressionDescription
import com.e1c.g5.treesql.domain.QueryParamTerms
import com.e1c.g5.treesql.domain.QueryTerms
import com.e1c.g5.treesql.internal.lang.functions.FunctionParameterDeclaration
import com.e1c.g5.treesql.internal.lang.functions.FunctionSignature
import com.e1c.g5.treesql.internal.lang.functions.IComputableFunction
import com.e1c.g5.treesql.internal.lang.functions.IFunctionConstComputationDependencies
import com.e1c.g5.treesql.internal.lang.functions.IFunctionTypeComputationDependencies
import com.e1c.g5.treesql.internal.lang.functions.TreeSqlFunction
import com.e1c.g5.treesql.internal.lang.transformation.compound.ITypeSystemContext
import com.e1c.g5.treesql.internal.lang.transformation.context.typecalculation.adjustNumberDescriptor
import com.e1c.g5.treesql.internal.lang.transformation.context.typecalculation.ITypeCalculator

/**
 * Встроенная функция, заменяющая NULL значением замены
 */
object IsNullFunction : TreeSqlFunction(
    QueryTerms.IS_NULL_FUNCTION,
    FunctionSignature(
        listOf(
            FunctionParameterDeclaration(
                name = QueryParamTerms.VALUE,
            ),
            FunctionParameterDeclaration(
                name = QueryParamTerms.REPLACEMENT
            )
        )
    )
), IComputableFunction {
    override val nodeDescription: IFunctionExpressionDescription
        get() = IsNullFunctionExpression.Description

    override fun getType(dependencies: IFunctionTypeComputationDependencies, node: FunctionExpression): TypeMirrorDomain {
        // A local extension so each parameter's type is computed with the same calculator and
        // context.
        fun <T : IExpression> T.type() = dependencies.typeCalculator.getExpressionType(dependencies.typeSystemContext, this)

        val left = node.parameters[0].type()
        val right = node.parameters[1].type()

        // When the value is not nullable, the replacement can never be chosen, so the left type
        // alone is the result.
        val result = if (left.isNullable) {
            when {
                // A nullable left domain with several types in its typeSet keeps its non-null
                // part, merged with the replacement's type. With a single type, the replacement's
                // type alone is returned.
                left.typeSet.size > 1 ->
                    TypeMirrorDomain.simpleMerge(dependencies.typeMap, left.makeNonNullable(), right)
                else ->
                    right
            }
        } else
            left
        // All three branches pass through adjustNumberDescriptor before being returned.
        return adjustNumberDescriptor(result)
    }

    override fun compute(
        dependencies: IFunctionConstComputationDependencies,
        node: FunctionExpression,
        arguments: List<Any?>
    ): Any? {
        // Returns the first argument if it is non-null, else the second, which may itself be null.
        return arguments[0] ?: arguments[1]
    }

    override fun optimize(
        typeCalculator: ITypeCalculator,
        typeSystemContext: ITypeSystemContext,
        node: FunctionExpression
    ): IExpression? {
        val param = node.parameters[0]
        val paramType = typeCalculator.getExpressionType(typeSystemContext, param)
        // The parameter is detached from its parent so it can stand in for the call; for a
        // nullable first argument the result is null.
        return if (!paramType.isNullable) param.withoutParent() else null
    }
}
