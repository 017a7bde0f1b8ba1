package com.e1c.g5.treesql.internal.lang.scopes

import com.e1c.g5.datalayer.misc.ShortName
import com.e1c.g5.datalayer.misc.TextPosition
import com.e1c.g5.datalayer.misc.TreeSqlValidationException
import com.e1c.g5.treesql.ast.IQueryNode
import com.e1c.g5.treesql.ast.expressions.value.LinkedField
import com.e1c.g5.treesql.ast.statements.IQueryFieldsSource
import com.e1c.g5.treesql.internal.lang.messages
import com.e1c.g5.treesql.internal.lang.transformation.compound.ITypeSystemContext
import com.e1c.g5.treesql.internal.lang.transformation.context.ScopeManager

/**
 * A scope whose tables and unqualified fields are those of its [children]; the outer query is
 * reached only through [externalScope]. [node] is declared by the subclass (it is not read here
 * while the subclass is being constructed).
 */
abstract class BaseScope(node: IQueryNode, protected val scopeManager: ScopeManager) : IScope {
    /**
     * Keeps a cached null apart from a value not yet computed, since null is a valid external
     * scope.
     */
    private var externalScopeKnown = false
    private var externalScopeValue: IScope? = null

    /** The scope of the nearest enclosing scope node; follows the tree as it changes. */
    override val parent: IScope?
        get() = scopeManager.findParentScope(node)

    /**
     * Computed on first read and cached. parent is read live from the tree but this is not, so
     * after the scope moves the old value stays until resetExternalScopeCache.
     */
    override val externalScope: IScope?
        get() {
            if (!externalScopeKnown) {
                externalScopeValue = getExternalScopeValue()
                externalScopeKnown = true
            }
            return externalScopeValue
        }

    /** By default a scope sees the outer query its parent sees (none for a root query). */
    open fun getExternalScopeValue(): IScope? = parent?.externalScope

    override fun resetExternalScopeCache() {
        externalScopeKnown = false
        externalScopeValue = null
    }

    /**
     * Asks the children only. Outer scopes are never consulted here.
     */
    override fun hasTable(table: IQueryFieldsSource): Boolean = children.any { it.hasTable(table) }

    /**
     * The first child that knows the alias wins, in children order.
     */
    override fun findTable(alias: ShortName): IQueryFieldsSource? = children.firstNotNullOfOrNull { it.findTable(alias) }

    /**
     * The table with [alias] here or, unless [onlyTables] (only the tables of this scope), in the
     * outer scopes, the nearest first.
     */
    override fun getTable(
        typeSystemContext: ITypeSystemContext,
        alias: ShortName,
        onlyTables: Boolean,
        errorPosition: TextPosition?
    ): IQueryFieldsSource =
        generateSequence<IScope>(this) { if (onlyTables) null else it.externalScope }
            .firstNotNullOfOrNull { it.findTable(alias) }
            ?: throw TreeSqlValidationException(errorPosition, messages.query_table_not_found(alias))

    /**
     * The children's candidates are concatenated in children order. The outer query is not
     * searched.
     */
    override fun getCandidateUnqualifiedFields(
        typeSystemContext: ITypeSystemContext,
        name: ShortName,
        filterByNamespaceContext: Boolean
    ): Sequence<LinkedField> = children.flatMap { it.getCandidateUnqualifiedFields(typeSystemContext, name, filterByNamespaceContext) }
}
