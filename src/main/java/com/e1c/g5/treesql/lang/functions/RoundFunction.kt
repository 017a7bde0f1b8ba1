/*
 * Defines the Round function, which takes a decimal-or-null value and a constant decimal scale and
 * backs RoundFunctionExpression nodes. getType derives the result type from the operand's decimal
 * descriptor and the node's scale. compute evaluates constant arguments through
 * BigDecimalUtil.round.
 */
package com.e1c.g5.treesql.lang.functions

import com.e1c.g5.datalayer.typemirrors.DecimalTypeDescriptor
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
import com.e1c.g5rt.utils.common.BigDecimalUtil
import com.e1c.g5rt.utils.common.Term
import java.math.BigDecimal

/**
 * Округлить
 */
object RoundFunction:
	TreeSqlFunction(
		name = Term.term("Round", "Округлить"),
		signature = FunctionSignature(
			listOf(
				FunctionParameterDeclaration(
					name = QueryParamTerms.VALUE,
					typeNatures = listOf(PrimitiveTypeNature.Decimal, PrimitiveTypeNature.Null),
				),
				FunctionParameterDeclaration(
					name = QueryParamTerms.SCALE,
					typeNatures = listOf(PrimitiveTypeNature.Decimal),
					constant = true
				)
			)
		)
	),
	IComputableFunction
{
	override val isExtension: Boolean
		get() = true

	override val nodeDescription: IFunctionExpressionDescription
		get() = RoundFunctionExpression.Description

	override fun getType(dependencies: IFunctionTypeComputationDependencies, node: FunctionExpression): TypeMirrorDomain
	{
		// The type rule reads the operand and scale from the concrete node, so any other node type
		// fails here with IllegalStateException.
		check(node is RoundFunctionExpression)
		val operandType = dependencies.typeCalculator.getExpressionType(dependencies.typeSystemContext, node.operand)
		val operandDescriptor = operandType.decimalDescriptor()!!
		// A negative scale counts as 0 for the type, so scale -1 on a (10,2) operand yields
		// (11,0).
		val scale = node.scale.coerceAtLeast(0)
		// Rounding adds no fractional digits: for operand (10,2) and scale 4 the type stays (10,2).
		// Dropping digits may carry into the integer part, as 9.99 gives 10.0, so for scale 1 it
		// becomes (11,1): one more integer digit, and the same nullability.
		if (operandDescriptor.fractionalPartLength <= scale)
			return operandType
		return TypeMirrorDomain.create(
			dependencies.typeMap,
			operandType.isNullable,
			dependencies.typeMap.decimal,
			DecimalTypeDescriptor.create(operandDescriptor.integerPartLength + 1, scale)
		)

	}

	override fun compute(dependencies: IFunctionConstComputationDependencies, node: FunctionExpression, arguments: List<Any?>): BigDecimal?
	{
		val value = arguments[0]
		// A null value, allowed by the first parameter's Null nature, rounds to null without
		// reading the scale.
		if (value == null) return null
		check(value is BigDecimal)
		// The scale is declared constant and decimal, so it is expected here as a non-null
		// BigDecimal. toInt drops any fraction, turning 2.7 into 2.
		val scale = checkNotNull(arguments[1])
		check(scale is BigDecimal)
		return BigDecimalUtil.round(value, scale.toInt())
	}

}
