package com.e1c.g5.treesql.lang.execution.external

import com.e1c.g5.datalayer.misc.ShortName
import com.e1c.g5.treesql.ast.expressions.AttributeExpression
import com.e1c.g5.treesql.ast.statements.ExpressionSelectListItem
import com.e1c.g5.treesql.ast.statements.SelectStatement
import com.e1c.g5.treesql.ast.statements.UnionPart

/**
 * Map: alias of a selected expression -> aliases of the select items whose
 * attribute chain starts from or passes through that expression.
 */
internal fun getFieldAttributes(select: SelectStatement): Map<ShortName, List<ShortName>> {
	// Only single-part selects are supported; zero parts also ends up in this error.
	val unionPart = select.unionParts.singleOrNull() ?: error("More than 1 union part")

	// Every select item must be an ExpressionSelectListItem, otherwise the cast throws.
	val selectList = unionPart.selectList.asSequence().map { it as ExpressionSelectListItem }

	val selectExpressionToAlias = selectList.associateBy({ it.expression }, { it.alias })
	val result = mutableMapOf<ShortName, MutableList<ShortName>>()
	selectList
		.forEach {
			var previous = it.expression
			// Walks the whole base chain, e.g. for a.b.c it checks a.b.c, a.b and a, so one item
			// can be listed under several aliases.
			while (previous is AttributeExpression) {
				val baseAlias = selectExpressionToAlias[previous]
				if (baseAlias != null) {
					// An item whose expression matches any aliased expression must itself have an
					// alias, or this throws.
					result.getOrPut(baseAlias) { mutableListOf() } += it.alias!!
				}
				previous = previous.baseExpression
			}
		}
	return result
}
