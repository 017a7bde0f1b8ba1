/*
 * Scope for a join whose children are the scopes of its left and then right operands, fetched from
 * ScopeManager on each access.
 */
package com.e1c.g5.treesql.internal.lang.scopes

import com.e1c.g5.treesql.ast.statements.JoinFromListItem
import com.e1c.g5.treesql.internal.lang.transformation.context.ScopeManager

class JoinScope(override val node: JoinFromListItem, scopeManager: ScopeManager) :
    BaseScope(node, scopeManager) {

    override val children: Sequence<IScope>
        get() = sequenceOf(node.left, node.right).map { scopeManager.getScope(it) }
}
