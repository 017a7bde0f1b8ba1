package com.e1c.g5.treesql.internal.lang.transformation.compound

import com.e1c.g5.treesql.ast.IQueryNode
import com.e1c.g5.treesql.ast.expressions.dbms.synthetic.DbAssertExpression
import com.e1c.g5.treesql.ast.expressions.dbms.synthetic.DbGuardedValueExpression
import com.e1c.g5.treesql.ast.nodeSequence
import com.e1c.g5.treesql.lang.functions.AssertFunctionExpression
import com.e1c.g5.treesql.lang.functions.GuardedValueFunctionExpression

/**
 * Whether computing this node or any node under it has an effect besides its value: an assertion
 * or a guarded value fails the query when its check does not hold, so such an expression must be
 * computed even when its value is not needed.
 */
internal fun IQueryNode.hasSideEffect(): Boolean = nodeSequence().any { it.hasSideEffectSelf() }

/**
 * The function forms answer by their own flag, so one of them may count as free of effect; the
 * database forms always count.
 */
private fun IQueryNode.hasSideEffectSelf(): Boolean = when (this) {
    is AssertFunctionExpression -> hasSideEffectSelf
    is GuardedValueFunctionExpression -> hasSideEffectSelf
    is DbAssertExpression, is DbGuardedValueExpression -> true
    else -> false
}
