package com.e1c.g5.treesql.internal.lang.transformation.context

import com.e1c.g5.datalayer.misc.ShortName
import com.e1c.g5.datalayer.views.IVirtualView
import com.e1c.g5.treesql.ast.FakeNode
import com.e1c.g5.treesql.ast.IQueryNode
import com.e1c.g5.treesql.ast.statements.CreateTempTableStatement
import com.e1c.g5.treesql.ast.statements.IFromListOwner
import com.e1c.g5.treesql.ast.statements.ILeafFromListItem
import com.e1c.g5.treesql.ast.statements.IQueryFieldsSource
import com.e1c.g5.treesql.ast.statements.JoinFromListItem
import com.e1c.g5.treesql.ast.statements.NamedFromListItem
import com.e1c.g5.treesql.ast.statements.SelectStatement
import com.e1c.g5.treesql.ast.statements.UnionPart
import com.e1c.g5.treesql.ast.statements.supplementary.VirtualTableParameter
import com.e1c.g5.treesql.internal.lang.scopes.BaseScope
import com.e1c.g5.treesql.internal.lang.scopes.CreateTempTableScope
import com.e1c.g5.treesql.internal.lang.scopes.IScope
import com.e1c.g5.treesql.internal.lang.scopes.JoinScope
import com.e1c.g5.treesql.internal.lang.scopes.LeafScope
import com.e1c.g5.treesql.internal.lang.scopes.SelectScope
import com.e1c.g5.treesql.internal.lang.scopes.UnionPartScope
import com.e1c.g5.treesql.internal.lang.scopes.VirtualTableParameterScope
import com.e1c.g5.treesql.internal.lang.transformation.compound.ITypeSystemContext
import com.e1c.g5.treesql.internal.lang.transformation.context.linking.TableLinker
import com.e1c.g5rt.types.utils.INamespaceContext
import java.util.IdentityHashMap

/**
 * Makes and keeps (by node identity) the scope of every node that opens one: a query, a union part,
 * a join, a FROM item, CREATE TEMP TABLE, a virtual table parameter, UPDATE and DELETE.
 */
class ScopeManager internal constructor(
    private val typeSystemContext: ITypeSystemContext,
    private val namespaceContext: INamespaceContext,
    private val tableLinker: TableLinker,
) {
    /**
     * Keyed by identity, so each node object has its own scope even when another node is equal to
     * it.
     */
    private val scopes = IdentityHashMap<IQueryNode, IScope>()

    /** Stands for the scope of a node outside any query (e.g. a value of INSERT ... VALUES): no tables. */
    private val rootScope: IScope = FromListOwnerScope(FakeNode, this)

    /**
     * Fails for a node that opens no scope; use findScope to ask whether it opens one.
     */
    fun getScope(node: IQueryNode): IScope =
        findScope(node) ?: throw IllegalArgumentException("${node.javaClass.simpleName} has no scope")

    /** The scope of [node], made on first request; null if the node does not open a scope. */
    fun findScope(node: IQueryNode): IScope? = scopes[node] ?: createScope(node)?.also { scopes[node] = it }

    /** The scope in which the names of [node] are looked up. */
    fun getEnclosingScope(node: IQueryNode): IScope = findParentScope(node) ?: rootScope

    /** The scope of the nearest ancestor of [node] that opens one. */
    internal fun findParentScope(node: IQueryNode): IScope? {
        // The walk starts at the parent, so the node's own scope is never returned.
        var current = node.parent
        // FakeNode is the parent of the root, so reaching it means no ancestor opens a scope.
        while (current !== FakeNode) {
            findScope(current)?.let { return it }
            current = current.parent
        }
        return null
    }

    /** Forgets the scopes of the tables aliased [alias] (the table was replaced) and every external scope found. */
    fun purgeTableFromCaches(alias: ShortName) {
        // Removing from the key view removes the entries from the map. Those scopes are made again
        // on the next findScope.
        scopes.keys.removeIf { it is IQueryFieldsSource && it.alias == alias }
        // Every scope is reset, since any of them may have looked up its external scope through
        // the replaced table.
        scopes.values.forEach { it.resetExternalScopeCache() }
    }

    /**
     * The first matching branch wins, so the specific kinds must stay above IFromListOwner.
     */
    private fun createScope(node: IQueryNode): IScope? = when (node) {
        is SelectStatement -> SelectScope(node, this)
        is UnionPart -> UnionPartScope(node, this)
        is JoinFromListItem -> JoinScope(node, this)
        is ILeafFromListItem -> LeafScope(node, this, tableLinker, namespaceContext)
        is CreateTempTableStatement -> CreateTempTableScope(node, this, tableLinker, namespaceContext)
        is VirtualTableParameter -> VirtualTableParameterScope(node, this, getDeclaration(node))
        is IFromListOwner -> FromListOwnerScope(node, this)
        else -> null
    }

    /** The parameter of the virtual view that [node] gives a value for, by its place in the list. */
    private fun getDeclaration(node: VirtualTableParameter): IVirtualView.Parameter = node.declaration ?: run {
        // The parent of a virtual table parameter is cast to NamedFromListItem; any other parent
        // fails with ClassCastException.
        val table = node.parent as NamedFromListItem
        val view = tableLinker.getView(typeSystemContext, table) as IVirtualView
        // The parameter is found by identity, so two equal-looking values at other places are not
        // confused. The declaration is kept in the node, so the view is looked up once.
        view.parameters[table.parameters.indexOfFirst { it === node }].also { node.declaration = it }
    }

    /** UPDATE and DELETE: the items of the FROM list, like a union part. */
    private class FromListOwnerScope(override val node: IQueryNode, scopeManager: ScopeManager) : BaseScope(node, scopeManager) {
        /**
         * Worked out on every read. A node that is not an IFromListOwner, as with FakeNode in the
         * root scope, has no children.
         */
        override val children: Sequence<IScope>
            get() = (node as? IFromListOwner)?.fromList.orEmpty().asSequence().map { scopeManager.getScope(it) }
    }
}
