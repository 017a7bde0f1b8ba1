/*
 * Gives a virtual table parameter a leaf scope with no children, and picks the neighbouring scope
 * its value may draw from: for a non-constant value parameter inside a join, that scope is the
 * other side of the join.
 */
package com.e1c.g5.treesql.internal.lang.scopes

import com.e1c.g5.datalayer.views.IVirtualView
import com.e1c.g5.treesql.ast.statements.supplementary.VirtualTableParameter
import com.e1c.g5.treesql.internal.lang.transformation.context.ScopeManager

internal class VirtualTableParameterScope(override val node: VirtualTableParameter, scopeManager: ScopeManager, private val declaration: IVirtualView.Parameter)
    : BaseScope(node, scopeManager) {
    override val children: Sequence<IScope>
        get() = emptySequence()

    /**
     * Returns null when there is no parent or the parameter is constant. Inside a join, single
     * throws unless exactly one join child has a node other than this parameter's table item.
     */
    override fun getExternalScopeValue(): IScope? {
        val fromListItemScope = parent ?: return null
        return when (val declaration = declaration) {
            is IVirtualView.Parameter.Value -> {
                if (declaration.isConstant) {
                    null
                } else {
                    val grandParentScope = fromListItemScope.parent
                    if (grandParentScope is JoinScope) {
                        // the other side of the join
                        (grandParentScope.children).single { it.node !== fromListItemScope.node }
                    } else null
                }
            }
        }
    }
}
