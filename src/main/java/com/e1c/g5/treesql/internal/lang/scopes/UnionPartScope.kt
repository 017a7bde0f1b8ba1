/*
 * Scope for one union part whose children are the scopes of its FROM-list items, in list order,
 * fetched from ScopeManager on each access.
 */
package com.e1c.g5.treesql.internal.lang.scopes

import com.e1c.g5.treesql.ast.statements.UnionPart
import com.e1c.g5.treesql.internal.lang.transformation.context.ScopeManager

class UnionPartScope(override val node: UnionPart, scopeManager: ScopeManager) :
    BaseScope(node, scopeManager) {

    override val children: Sequence<IScope>
        get() = node.fromList
            .asSequence()
            .map { scopeManager.getScope(it) }
}
