/*
 * Resolves names inside a temp table creation statement, where the statement itself is the table.
 * It has no child scopes. Table lookups check the statement first and then fall back to BaseScope.
 * Candidate fields come from the view that TableLinker gives for the statement, optionally
 * narrowed by namespace.
 */
package com.e1c.g5.treesql.internal.lang.scopes

import com.e1c.g5.datalayer.misc.ShortName
import com.e1c.g5.datalayer.types.misc.ns.filterByNs
import com.e1c.g5.treesql.ast.expressions.value.LinkedField
import com.e1c.g5.treesql.ast.statements.CreateTempTableStatement
import com.e1c.g5.treesql.ast.statements.IQueryFieldsSource
import com.e1c.g5.treesql.internal.lang.transformation.compound.ITypeSystemContext
import com.e1c.g5.treesql.internal.lang.transformation.context.ScopeManager
import com.e1c.g5.treesql.internal.lang.transformation.context.linking.TableLinker
import com.e1c.g5rt.types.utils.INamespaceContext

class CreateTempTableScope(
    override val node: CreateTempTableStatement, scopeManager: ScopeManager,
    private val tableLinker: TableLinker,
    private val namespaceContext: INamespaceContext
) : BaseScope(node, scopeManager) {

    override val children: Sequence<IScope>
        get() = emptySequence()

    /**
     * Only the statement's own alias is matched here; any other alias goes to BaseScope.
     */
    override fun findTable(alias: ShortName) = if (node.alias == alias) node else super.findTable(alias)

    /**
     * Compares by reference, so an equal but distinct source does not match here.
     */
    override fun hasTable(table: IQueryFieldsSource): Boolean = (node === table || super.hasTable(table))

    override fun getCandidateUnqualifiedFields(
        typeSystemContext: ITypeSystemContext,
        name: ShortName,
        filterByNamespaceContext: Boolean
    ): Sequence<LinkedField> {
        val fields = tableLinker.getView(typeSystemContext, node)
            .findField(name).asSequence().let {
                if (filterByNamespaceContext) {
                    it.filterByNs(namespaceContext, name.name.nsAvailability)
                } else {
                    it
                }
            }
        // Own fields come before the base candidates. IScope.findUnqualifiedField takes
        // singleOrNull, so a match both here and in BaseScope makes that lookup return null.
        return fields.map { LinkedField(node, it) } +
            super.getCandidateUnqualifiedFields(typeSystemContext, name, filterByNamespaceContext)
    }
}
