/*
 * Tracks during a tree walk whether the current node lies inside an aggregate (group) expression.
 * The walker's enter and leave callbacks push and pop a stack of flags, so callers can read
 * inAggregate at any node. Nested queries get their own context.
 */
package com.e1c.g5.treesql.internal.lang.validation

import com.e1c.g5.datalayer.misc.SimpleStack
import com.e1c.g5.treesql.ast.IQueryNode
import com.e1c.g5.treesql.ast.expressions.IExpression
import com.e1c.g5.treesql.ast.expressions.aggregate.isGroup
import com.e1c.g5.treesql.ast.statements.SelectStatement
import com.e1c.g5.treesql.ast.statements.UnionPart
import com.e1c.g5.treesql.astprocessing.INodeWalkListener

class AggregateListener : INodeWalkListener {
    /**
     * The flag on top is the innermost context; false is the starting value when no node is open.
     */
    private val inAggregateStack = SimpleStack(false)

    val inAggregate: Boolean
        get() = inAggregateStack.current

    override fun onEnterNode(node: IQueryNode) {
        // A nested union part or select starts a fresh, non-aggregate context
        when {
            node is IExpression && node.isGroup() -> {
                inAggregateStack.enter(true)
            }

            node is UnionPart -> {
                inAggregateStack.enter(false)
            }

            node is SelectStatement -> {
                inAggregateStack.enter(false)
            }
        }
    }

    /**
     * These conditions must mirror onEnterNode exactly, or the stack drifts. Example: COUNT enters
     * true, then an inner select enters false, and leaving the select restores true.
     */
    override fun onLeaveNode(node: IQueryNode) {
        when {
            node is IExpression && node.isGroup() -> {
                inAggregateStack.leave()
            }

            node is UnionPart -> {
                inAggregateStack.leave()
            }

            node is SelectStatement -> {
                inAggregateStack.leave()
            }
        }
    }
}
