package com.e1c.g5.treesql.internal.lang.transformation.context.typecalculation

import com.e1c.g5.datalayer.typemirrors.TypeMirrorDomain
import com.e1c.g5.datalayer.typemirrors.spi.ITypeMirrorRegistry
import com.e1c.g5.treesql.ast.expressions.IExpression
import com.e1c.g5.treesql.ast.expressions.value.ConstantExpression
import com.e1c.g5.treesql.internal.lang.transformation.compound.ITypeSystemContext
import com.e1c.g5rt.types.IG5Type

/**
 * Only pass-through previously precalculated types.
 * Only supports constant expressions, and to perform full type calculation, perform ALL type calculation in the parser stage
 */
internal class PassThroughTypeCalculator(
	private val typeMirrorRegistry: ITypeMirrorRegistry<IG5Type>
) : ITypeCalculator {
	/**
	 * A precomputed type always wins; only constants are typed on demand.
	 */
	override fun getExpressionType(typeSystemContext: ITypeSystemContext, expression: IExpression): TypeMirrorDomain =
		expression.typeDomain ?: when(expression) {
			// Also support constant expressions for convenience elsewhere
			is ConstantExpression ->
				ValueTypeDomainDeterminer
					.inferTypeDomain(typeMirrorRegistry.typeMap, expression.value)
					.also { expression.typeDomain = it }
			// No precalculated type available
			else -> throw IllegalStateException("Type not precomputed for $expression (${expression.javaClass})")
		}
}
