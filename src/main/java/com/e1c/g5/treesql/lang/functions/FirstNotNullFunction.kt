/*
 * Adds a query function that yields its first non-null argument, with an arity check, result
 * typing, constant evaluation and a rewrite that trims arguments. getType and optimize both walk
 * the parameters in order and stop at the first one whose computed type is non-nullable, because
 * later arguments can never be chosen. The optimize rewrite builds its result as a
 * FirstNotNullFunctionExpression, the node type this function's description creates. compute
 * applies the same first-non-null rule to already evaluated constant arguments.
 */
package com.e1c.g5.treesql.lang.functions

import com.e1c.g5.datalayer.typemirrors.TypeMirrorDomain
import com.e1c.g5.treesql.ast.withoutParent
import com.e1c.g5.treesql.ast.withPosition
import com.e1c.g5.treesql.ast.expressions.FunctionExpression
import com.e1c.g5.treesql.ast.expressions.IExpression
import com.e1c.g5.treesql.ast.expressions.IFunctionExpressionDescription
import com.e1c.g5.treesql.domain.QueryParamTerms
import com.e1c.g5.treesql.domain.QueryTerms
import com.e1c.g5.treesql.internal.lang.messages
import com.e1c.g5.treesql.internal.lang.functions.FunctionParameterDeclaration
import com.e1c.g5.treesql.internal.lang.functions.FunctionSignature
import com.e1c.g5.treesql.internal.lang.functions.IComputableFunction
import com.e1c.g5.treesql.internal.lang.functions.IFunctionConstComputationDependencies
import com.e1c.g5.treesql.internal.lang.functions.IFunctionTypeComputationDependencies
import com.e1c.g5.treesql.internal.lang.functions.TreeSqlFunction
import com.e1c.g5.treesql.internal.lang.transformation.compound.ITypeSystemContext
import com.e1c.g5.treesql.internal.lang.transformation.context.typecalculation.adjustNumberDescriptor
import com.e1c.g5.treesql.internal.lang.transformation.context.typecalculation.ITypeCalculator
import com.e1c.g5.treesql.lang.createValidationException

/**
 * The signature has a single variadic values parameter, so any argument count passes it; the lower
 * bound is enforced in checkParameterDeclarations.
 */
object FirstNotNullFunction : TreeSqlFunction(
    QueryTerms.FIRST_NOT_NULL_FUNCTION,
    FunctionSignature(
        listOf(FunctionParameterDeclaration(QueryParamTerms.VALUES, null, variableCount = true))
    )
), IComputableFunction
{
    override val nodeDescription: IFunctionExpressionDescription get() = FirstNotNullFunctionExpression.Description

    override fun checkParameterDeclarations(dependencies: IFunctionTypeComputationDependencies, node: FunctionExpression) {
        // A one-argument call would satisfy the variadic signature, so calls with fewer than two
        // parameters are rejected here with a validation error.
        if (node.parameters.size < 2) {
            throw node.createValidationException(messages.less_than_parameters_count(2))
        }
    }

    override fun getType(
        dependencies: IFunctionTypeComputationDependencies,
        node: FunctionExpression
    ): TypeMirrorDomain {
        // Decides at the end whether the merged domain is forced non-nullable.
        var nonNullableFound = false
        val typeDomains: MutableList<TypeMirrorDomain> = mutableListOf()
        // Types are collected up to and including the first non-nullable parameter
        for (parameter in node.parameters) {
            val type = dependencies.typeCalculator.getExpressionType(dependencies.typeSystemContext, parameter)
            typeDomains.add(type)
            if (!type.isNullable) {
                nonNullableFound = true
                break
            }
        }
        // Only the collected prefix is merged. For example, with parameters (nullable A, non-null
        // B, nullable C), A and B are merged and the result is made non-nullable, while C is never
        // read.
        val types = adjustNumberDescriptor(TypeMirrorDomain.simpleMerge(dependencies.typeMap, typeDomains))

        // When every parameter is nullable, the merged domain keeps its nullability, because the
        // call can still yield null.
        return if (nonNullableFound) types.makeNonNullable() else types
    }

    // Returns null when every argument is null or the list is empty.
    override fun compute(
        dependencies: IFunctionConstComputationDependencies,
        node: FunctionExpression,
        arguments: List<Any?>
    ): Any? = arguments.firstOrNull { it != null }

    override fun optimize(
        typeCalculator: ITypeCalculator,
        typeSystemContext: ITypeSystemContext,
        node: FunctionExpression
    ): IExpression? {
        val nullableParameters: MutableList<IExpression> = mutableListOf()
        var notNullableParameter: IExpression? = null

        for (parameter in node.parameters) {
            val parameterType = typeCalculator.getExpressionType(typeSystemContext, parameter)
            if (!parameterType.isNullable) {
                notNullableParameter = parameter
                break
            }
            nullableParameters.add(parameter)
        }

        // No rewrite is made when no parameter is non-nullable, since nothing can be dropped. None
        // is made when the non-nullable one is last, since the call is already minimal. Example:
        // (a?, b?, c) gives a prefix of 2, which equals 3 - 1, so null is returned.
        if (notNullableParameter == null || nullableParameters.size == node.parameters.size - 1) {
            return null
        }

        if (nullableParameters.isEmpty()) {
            // A non-nullable first parameter is always the result, so the call collapses to that
            // parameter, detached from its parent.
            return notNullableParameter.withoutParent()
        }

        // Otherwise the tail after the first non-nullable parameter is dropped. For example, (a?,
        // b, c, d) becomes (a?, b). The new node keeps the original name and position, and each
        // kept parameter is detached from its old parent.
        return FirstNotNullFunctionExpression(
            name = node.name,
            parameters = (nullableParameters.asSequence() + notNullableParameter)
                .map { it.withoutParent() }
                .toMutableList()
        ).withPosition(node.position)
    }
}
