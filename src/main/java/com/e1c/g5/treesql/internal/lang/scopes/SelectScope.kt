package com.e1c.g5.treesql.internal.lang.scopes

import com.e1c.g5.treesql.ast.expressions.related.SelectExpressionFragment
import com.e1c.g5.treesql.ast.statements.SelectStatement
import com.e1c.g5.treesql.internal.lang.transformation.context.ScopeManager

class SelectScope(override val node: SelectStatement, scopeManager: ScopeManager) :
    BaseScope(node, scopeManager) {

    override val children: Sequence<IScope>
        get() = if (node.unionParts.size == 1) {
            sequenceOf(scopeManager.getScope(node.unionParts.single()))
        } else {
            emptySequence()
        }

    override fun getExternalScopeValue(): IScope? = parent?.let {
        // the parent serves as the external scope only for a select nested in a select expression
        if (node.parent is SelectExpressionFragment) it else null
    }
}
