package com.e1c.g5.treesql.internal.lang.transformation.context

import com.e1c.g5.treesql.ast.IQueryNode
import com.e1c.g5.treesql.ast.statements.IFromListItem
import com.e1c.g5.treesql.ast.statements.JoinFromListItem
import com.e1c.g5.treesql.ast.statements.JoinType

/**
 * Tells whether a FROM item is on the side of some enclosing join that may be filled with NULLs:
 * the right side of LEFT, the left side of RIGHT, either side of FULL.
 */
class OuterJoinedDeterminer {
    fun isOuterJoined(node: IFromListItem): Boolean {
        var child: IQueryNode = node
        var join = node.parent
        while (join is JoinFromListItem) {
            val outer = when (join.type) {
                JoinType.LEFT -> join.right === child
                JoinType.RIGHT -> join.left === child
                // Both sides of FULL may be filled with NULLs, so which side holds the child does
                // not matter.
                JoinType.FULL -> true
                JoinType.INNER -> false
            }
            if (outer) return true
            // Keep climbing: an item under an inner join that is itself outer-joined is filled
            // with NULLs too.
            child = join
            join = join.parent
        }
        return false
    }
}
