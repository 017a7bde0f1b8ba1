/*
 * Decides whether an expression can be computed without database data. isConst scans the nodes
 * produced by nodeSequence and reports false as soon as any of them is data-dependent.
 */
package com.e1c.g5.treesql.internal.lang.computation

import com.e1c.g5.treesql.ast.IQueryNode
import com.e1c.g5.treesql.ast.expressions.AttributeExpression
import com.e1c.g5.treesql.ast.expressions.IExpression
import com.e1c.g5.treesql.ast.expressions.aggregate.CountAllExpression
import com.e1c.g5.treesql.ast.expressions.aggregate.UnaryAggregateExpression
import com.e1c.g5.treesql.ast.expressions.column.ColumnAliasExpression
import com.e1c.g5.treesql.ast.expressions.column.ColumnNumberExpression
import com.e1c.g5.treesql.ast.expressions.related.SelectExpressionFragment
import com.e1c.g5.treesql.ast.expressions.value.FieldExpression
import com.e1c.g5.treesql.ast.nodeSequence

/**
 * Expression does not depend on data from database, result can be computed (const calculation)
 */
fun IExpression.isConst(): Boolean =
    this.nodeSequence().none { it.isChangeableExpression() }

/**
 * Only these classes, or their subclasses, since is also matches subtypes, count as
 * data-dependent. Constants, parameters and every other node kind return false, so an empty node
 * sequence counts as const.
 */
private fun IQueryNode.isChangeableExpression(): Boolean = when (this) {
    is FieldExpression,
    is AttributeExpression,
    is ColumnAliasExpression,
    is ColumnNumberExpression,
    is SelectExpressionFragment,
    is CountAllExpression,
    is UnaryAggregateExpression -> true
    else -> false
}
