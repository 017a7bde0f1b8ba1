package com.e1c.g5.treesql.internal.lang.transformation.context

import com.e1c.g5.datalayer.misc.ShortName
import com.e1c.g5.treesql.ast.IQueryNode
import com.e1c.g5.treesql.ast.nodeSequence
import com.e1c.g5.treesql.ast.statements.ILeafFromListItem

/**
 * Collect all the table alias names occurring on the nodes.
 *
 * @param startNode start node
 * @return set of a table aliases
 */
internal fun collectTableAliases(startNode: IQueryNode): MutableSet<ShortName> {
    // Items without an alias are dropped, and the result is mutable because the alias generator
    // adds new aliases to it.
    return startNode.nodeSequence().filterIsInstance<ILeafFromListItem>()
        .map { it.alias }
        .filterNotNull()
        .toMutableSet()
}
