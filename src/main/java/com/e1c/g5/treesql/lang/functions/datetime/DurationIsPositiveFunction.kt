/*
 * Defines a TreeSQL function over one Duration-or-Null argument that tells whether the duration is
 * strictly above zero. It keeps the same shape as the IsNegative function: the same signature, a
 * boolean result type that follows the argument's nullability, and constant folding through
 * compute, differing only in the test applied.
 */
package com.e1c.g5.treesql.lang.functions.datetime

import com.e1c.g5.datalayer.typemirrors.PrimitiveTypeNature
import com.e1c.g5.datalayer.typemirrors.TypeMirrorDomain
import com.e1c.g5.treesql.ast.expressions.FunctionExpression
import com.e1c.g5.treesql.ast.expressions.IFunctionExpressionDescription
import com.e1c.g5.treesql.domain.QueryParamTerms
import com.e1c.g5.treesql.internal.lang.functions.FunctionParameterDeclaration
import com.e1c.g5.treesql.internal.lang.functions.FunctionSignature
import com.e1c.g5.treesql.internal.lang.functions.IComputableFunction
import com.e1c.g5.treesql.internal.lang.functions.IFunctionConstComputationDependencies
import com.e1c.g5.treesql.internal.lang.functions.IFunctionTypeComputationDependencies
import com.e1c.g5.treesql.internal.lang.functions.TreeSqlFunction
import org.threeten.bp.Duration

object DurationIsPositiveFunction : TreeSqlFunction(
	"IsPositive",
	"Положительная",
	FunctionSignature(
		listOf(
			FunctionParameterDeclaration(
				QueryParamTerms.VALUE,
				listOf(PrimitiveTypeNature.Duration, PrimitiveTypeNature.Null)
			)
		)
	)),
	IComputableFunction {

	override val nodeDescription: IFunctionExpressionDescription
		get() = DurationIsPositiveFunctionExpression.Description

	override val isExtension: Boolean get() {
		return true
	}

	/**
	 * The result is boolean and nullable exactly when the argument's type is nullable.
	 */
	override fun getType(dependencies: IFunctionTypeComputationDependencies, node: FunctionExpression): TypeMirrorDomain =
		TypeMirrorDomain.create(
			dependencies.typeMap,
			dependencies.typeCalculator.getExpressionType(dependencies.typeSystemContext, node.parameters.first()).isNullable,
			dependencies.typeMap.boolean
		)

	override fun compute(
		dependencies: IFunctionConstComputationDependencies,
		node: FunctionExpression,
		arguments: List<Any?>
	): Boolean? {
		// Null input gives null output, and a non-Duration value fails require.
		val arg = arguments[0] ?: return null
		require(arg is Duration)
		// Zero is excluded explicitly because not being negative alone would accept it:
		// ofSeconds(0) gives false, ofNanos(1) gives true, and ofSeconds(-1) gives false.
		return !arg.isNegative && !arg.isZero
	}
}
