/*
 * Tracks the current select nesting depth while the nodes are walked. Entering a SelectStatement
 * goes one level deeper and leaving it goes one level back.
 */
package com.e1c.g5.treesql.lang.execution.external

import com.e1c.g5.treesql.ast.IQueryNode
import com.e1c.g5.treesql.ast.statements.SelectStatement
import com.e1c.g5.treesql.astprocessing.INodeWalkListener

/**
 * Calculates [lvl][SelectLevel] of [SelectStatement] in query.
 */
class SelectLevelListener : INodeWalkListener {

    /**
     * This starts at ZERO_LEVEL, so inside the outermost SelectStatement the value is one level
     * above zero.
     */
    var selectLevel = SelectLevel.ZERO_LEVEL
        private set

    override fun onEnterNode(node: IQueryNode) {
        if (node is SelectStatement) {
            selectLevel = selectLevel.nextLevel()
        }
    }

    override fun onLeaveNode(node: IQueryNode) {
        if (node is SelectStatement) {
            selectLevel = selectLevel.previousLevel()
        }
    }
}
