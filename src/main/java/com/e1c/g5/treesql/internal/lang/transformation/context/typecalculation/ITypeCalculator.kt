package com.e1c.g5.treesql.internal.lang.transformation.context.typecalculation

import com.e1c.g5.datalayer.typemirrors.TypeMirrorDomain
import com.e1c.g5.treesql.ast.expressions.IExpression
import com.e1c.g5.treesql.internal.lang.transformation.compound.ITypeSystemContext

/**
 * Type calculator for TreeSQL elements
 */
interface ITypeCalculator {
	/**
	 * Get type for given query element. Type for element should be present already and precalculated,
	 * or element should be an immutable value, e.g. constant expression, so for such supported cases its
	 * type can be calculated from raw value.
	 */
	fun getExpressionType(typeSystemContext: ITypeSystemContext, expression: IExpression): TypeMirrorDomain
}
