/*
 * Tracks, during a node walk, whether the innermost enclosing SELECT statement or union part is
 * grouped. Each such node pushes its own flag on entry and pops it on leave, so isGrouped reflects
 * the current nesting level.
 */
package com.e1c.g5.treesql.internal.lang.validation

import com.e1c.g5.datalayer.misc.SimpleStack
import com.e1c.g5.treesql.ast.ExpressionPlace
import com.e1c.g5.treesql.ast.IQueryNode
import com.e1c.g5.treesql.ast.expressions.IExpression
import com.e1c.g5.treesql.ast.expressions.aggregate.isGroup
import com.e1c.g5.treesql.ast.statements.SelectStatement
import com.e1c.g5.treesql.ast.statements.UnionPart
import com.e1c.g5.treesql.astprocessing.ExpressionPlaceListener
import com.e1c.g5.treesql.astprocessing.INodeWalkListener
import com.e1c.g5.treesql.astprocessing.nodeIterator

internal class GroupedStatementListener : INodeWalkListener {

    /**
     * The base value false answers isGrouped outside any statement.
     */
    private val isGroupedStack = SimpleStack(false)

    val isGrouped: Boolean get() = isGroupedStack.current

    override fun onEnterNode(node: IQueryNode) {
        if (node is UnionPart || node is SelectStatement) {
            isGroupedStack.enter(isGrouped(node))
        }
    }

    override fun onLeaveNode(node: IQueryNode) {
        if (node is UnionPart || node is SelectStatement) {
            isGroupedStack.leave()
        }
    }

    // A statement is grouped if it has GROUP BY / HAVING expressions or aggregates outside nested selects
    private fun isGrouped(node: IQueryNode): Boolean {
        val expressionPlaceListener = ExpressionPlaceListener()

        // The walk skips the source and prunes nested selects, so their grouping does not mark the
        // outer statement.
        val iterator = node.nodeIterator(
            excludeSource = true,
            listeners = listOf(expressionPlaceListener)
        )

        while (iterator.hasNext()) {
            val subnode = iterator.next()

            // The listener supplies the place of the current expression, such as inside GROUP BY
            // or HAVING.
            if (subnode is IExpression && (
                    expressionPlaceListener.currentExpressionPlace in GROUP_EXPRESSION_PLACES
                            || subnode.isGroup()
                    )
            ) {
                return true
            } else if (subnode is SelectStatement) {
                iterator.prune()
            }
        }

        return false
    }
}

/**
 * Places whose expressions alone make a statement grouped.
 */
private val GROUP_EXPRESSION_PLACES = listOf(ExpressionPlace.Group, ExpressionPlace.Having)
