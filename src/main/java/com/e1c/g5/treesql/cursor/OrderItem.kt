package com.e1c.g5.treesql.cursor

import com.e1c.g5.treesql.ast.expressions.IExpression
import com.e1c.g5.treesql.ast.expressions.related.ExpressionWithDirection

/**
 * An item of a query's order: one expression per union part, and the direction.
 */
data class OrderItem(val expressions: List<IExpression>, val direction: ExpressionWithDirection.Direction)
