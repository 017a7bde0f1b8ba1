/*
 * Registers a second name for the IsNull function. It reuses IsNullFunction's signatures and
 * forwards type computation, constant evaluation and optimization to it unchanged, so both names
 * behave alike. Only the name, the node description pointing at ReplaceNullFunctionExpression and
 * the extension flag are its own.
 */
package com.e1c.g5.treesql.lang.functions

import com.e1c.g5.datalayer.typemirrors.TypeMirrorDomain
import com.e1c.g5.treesql.ast.expressions.FunctionExpression
import com.e1c.g5.treesql.ast.expressions.IExpression
import com.e1c.g5.treesql.ast.expressions.IFunctionExpressionDescription
import com.e1c.g5.treesql.domain.QueryTerms
import com.e1c.g5.treesql.internal.lang.functions.IComputableFunction
import com.e1c.g5.treesql.internal.lang.functions.IFunctionConstComputationDependencies
import com.e1c.g5.treesql.internal.lang.functions.IFunctionTypeComputationDependencies
import com.e1c.g5.treesql.internal.lang.functions.TreeSqlFunction
import com.e1c.g5.treesql.internal.lang.transformation.compound.ITypeSystemContext
import com.e1c.g5.treesql.internal.lang.transformation.context.typecalculation.ITypeCalculator

/**
 * Подставить вместо NULL
 */
internal object ReplaceNullFunction:
	TreeSqlFunction(
		name = QueryTerms.REPLACE_NULL_FUNCTION,
		signatures = IsNullFunction.signatures
	),
	IComputableFunction
{
	override val nodeDescription: IFunctionExpressionDescription
		get() = ReplaceNullFunctionExpression.Description

	// Marks this name as an extension, and ReplaceNullFunctionExpression sets isExtensionCall to
	// true on its nodes to match.
	override val isExtension: Boolean
		get() = true

	override fun getType(dependencies: IFunctionTypeComputationDependencies, node: FunctionExpression): TypeMirrorDomain =
		IsNullFunction.getType(dependencies, node)

	override fun compute(
		dependencies: IFunctionConstComputationDependencies,
		node: FunctionExpression,
		arguments: List<Any?>
		): Any? = IsNullFunction.compute(dependencies, node, arguments)

	// A null result from the delegate passes through unchanged to the caller.
	override fun optimize(
		typeCalculator: ITypeCalculator,
		typeSystemContext: ITypeSystemContext,
		node: FunctionExpression
		): IExpression? = IsNullFunction.optimize(typeCalculator, typeSystemContext, node)
}
