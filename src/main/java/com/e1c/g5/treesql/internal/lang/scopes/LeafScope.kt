/*
 * Resolves names for a single FROM-list source backed by a view. It has no children, so it is a
 * leaf of the scope tree. The source's alias and identity answer table lookups before BaseScope
 * does. Unqualified field candidates are the source's view fields, optionally filtered by
 * namespace, followed by whatever BaseScope adds.
 */
package com.e1c.g5.treesql.internal.lang.scopes

import com.e1c.g5.datalayer.misc.ShortName
import com.e1c.g5.datalayer.types.misc.ns.filterByNs
import com.e1c.g5.treesql.ast.expressions.value.LinkedField
import com.e1c.g5.treesql.ast.statements.ILeafFromListItem
import com.e1c.g5.treesql.ast.statements.IQueryFieldsSource
import com.e1c.g5.treesql.internal.lang.transformation.compound.ITypeSystemContext
import com.e1c.g5.treesql.internal.lang.transformation.context.ScopeManager
import com.e1c.g5.treesql.internal.lang.transformation.context.linking.TableLinker
import com.e1c.g5rt.types.utils.INamespaceContext

class LeafScope(
    override val node: ILeafFromListItem, scopeManager: ScopeManager,
    private val tableLinker: TableLinker,
    private val namespaceContext: INamespaceContext
) : BaseScope(node, scopeManager) {

    /**
     * Always empty, so searches never descend below this source.
     */
    override val children: Sequence<IScope> =
        emptySequence()

    override fun findTable(alias: ShortName) = if (node.alias == alias) node else super.findTable(alias)

    override fun getCandidateUnqualifiedFields(
        typeSystemContext: ITypeSystemContext,
        name: ShortName,
        filterByNamespaceContext: Boolean
    ): Sequence<LinkedField> {
        val fields = tableLinker.getView(typeSystemContext, node)
            .findField(name).asSequence().let {
                if (filterByNamespaceContext) {
                    // Filters by the namespace availability of the looked-up name itself.
                    it.filterByNs(namespaceContext, name.name.nsAvailability)
                } else {
                    it
                }
            }
        // A name found both here and by BaseScope yields two candidates. The default
        // findUnqualifiedField treats this as ambiguous and returns null.
        return fields.map { LinkedField(node , it) } +
            super.getCandidateUnqualifiedFields(typeSystemContext, name, filterByNamespaceContext)
    }

    override fun hasTable(table: IQueryFieldsSource): Boolean = (node === table || super.hasTable(table))
}
