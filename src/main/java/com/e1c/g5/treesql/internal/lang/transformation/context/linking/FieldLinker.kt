package com.e1c.g5.treesql.internal.lang.transformation.context.linking

import com.e1c.g5.datalayer.misc.ShortName
import com.e1c.g5.datalayer.misc.TreeSqlValidationException
import com.e1c.g5.datalayer.types.misc.ns.filterByNs
import com.e1c.g5.datalayer.views.IMultipleField
import com.e1c.g5.treesql.ast.expressions.value.FieldExpression
import com.e1c.g5.treesql.ast.expressions.value.LinkedField
import com.e1c.g5.treesql.internal.lang.messages
import com.e1c.g5.treesql.internal.lang.scopes.IScope
import com.e1c.g5.treesql.internal.lang.transformation.compound.ITypeSystemContext
import com.e1c.g5.treesql.internal.lang.transformation.context.ScopeManager
import com.e1c.g5rt.types.utils.INamespaceContext
import com.e1c.g5rt.types.utils.QNames
import com.e1c.g5rt.utils.common.LangAlias

/**
 * Finds the table and the view field a [FieldExpression] refers to, through the scopes around it,
 * and keeps the result in [FieldExpression.linkedField]. The constructor only keeps its arguments;
 * [init] gives the collaborators made later.
 */
class FieldLinker(
    private val langAlias: LangAlias,
    private val namespaceContext: INamespaceContext,
    private val ownerName: QNames?,
) {
    /**
     * Both are set by init; using the linker before that fails with
     * UninitializedPropertyAccessException.
     */
    private lateinit var scopeManager: ScopeManager
    private lateinit var tableLinker: TableLinker

    internal fun init(scopeManager: ScopeManager, tableLinker: TableLinker) {
        this.scopeManager = scopeManager
        this.tableLinker = tableLinker
    }

    /**
     * The link is kept in the expression until resetLinkInfo clears it.
     */
    internal fun getLinkedField(typeSystemContext: ITypeSystemContext, expression: FieldExpression): LinkedField =
        expression.linkedField ?: link(typeSystemContext, expression).also { expression.linkedField = it }

    /** Forgets the link, so that the field is looked up again (e.g. after its table was replaced). */
    fun resetLinkInfo(expression: FieldExpression) {
        expression.linkedField = null
    }

    private fun link(typeSystemContext: ITypeSystemContext, expression: FieldExpression): LinkedField {
        // Names are looked up from the scope around the expression, not from a scope the
        // expression opens.
        val scope = scopeManager.findParentScope(expression)
            ?: throw validationError(expression, messages.couldnt_determine_expressions_field_source())
        val name = expression.field
        val alias = expression.tableAlias
        val linkedField = if (alias != null) {
            val table = scope.getTable(typeSystemContext, alias, false, expression.position)
            val fields = tableLinker.getView(typeSystemContext, table).findField(name)
            val available = fields.asSequence().filterByNs(namespaceContext, name.name.nsAvailability).toList()
            // The field exists but none of its namespaces is imported, so the namespace is
            // reported instead of "not found".
            if (available.isEmpty() && fields.isNotEmpty()) {
                throw validationError(expression, messages.namespace_is_not_imported(fields.first().name.namespace))
            }
            // An empty list here ends in field_not_found inside choose.
            choose(expression, available.map { LinkedField(table, it) })
        } else {
            findUnqualified(typeSystemContext, expression, scope)
        }
        // Checked after both branches, so a qualified name and an unqualified name both refuse a
        // multiple field.
        if (linkedField.field is IMultipleField) {
            throw validationError(expression, messages.multiple_fields_not_supported(name.namePlain))
        }
        return linkedField
    }

    /**
     * The nearest scope (the own query first, then the outer ones) that has fields named so decides;
     * a name that is there both a field and a table alias is ambiguous.
     */
    private fun findUnqualified(typeSystemContext: ITypeSystemContext, expression: FieldExpression, scope: IScope): LinkedField {
        val name = expression.field
        // The sequence ends when a scope has no external scope.
        for (current in generateSequence(scope) { it.externalScope }) {
            // Called with true here and with false in the second pass below, which looks for a
            // field hidden only by the namespace context.
            val candidates = current.getCandidateUnqualifiedFields(typeSystemContext, name, true).toList()
            if (candidates.isNotEmpty()) {
                // The collision is checked only in the scope that decided, not in the outer ones.
                if (current.findTable(name) != null) {
                    throw validationError(expression, messages.field_table_name_collision(name.namePlain))
                }
                return choose(expression, candidates)
            }
        }
        // Explain a field hidden only by the namespace context.
        generateSequence(scope) { it.externalScope }
            .firstNotNullOfOrNull { it.getCandidateUnqualifiedFields(typeSystemContext, name, false).firstOrNull() }
            ?.let { throw validationError(expression, messages.namespace_is_not_imported(it.field.name.namespace)) }
        throw validationError(expression, messages.field_not_found(name.namePlain))
    }

    /**
     * The single candidate; among fields of several namespaces an unqualified name prefers the
     * owner's one, as with tables.
     */
    private fun choose(expression: FieldExpression, candidates: List<LinkedField>): LinkedField {
        val name = expression.field
        // Exactly one candidate is taken as it is, whatever its namespace.
        candidates.singleOrNull()?.let { return it }
        if (candidates.isEmpty()) {
            throw validationError(expression, messages.field_not_found(name.namePlain))
        }
        // Several fields of one table under a name with no namespace. A field whose namespace
        // matches the owner's (ignoring case) is chosen; otherwise the error lists every
        // namespace.
        if (name.namespace.isEmpty() && candidates.all { it.table === candidates.first().table }) {
            ownerName?.let { owner ->
                candidates.singleOrNull { it.field.name.namespace.equals(owner.namespace, ignoreCase = true) }?.let { return it }
            }
            throw validationError(expression, messages.ambiguous_unqualified_field_name(
                name.namePlain, candidates.joinToString { "\"${it.field.getName(langAlias).namespace}\"" }))
        }
        // Candidates from different tables are ambiguous even when the owner's namespace would
        // pick one.
        throw validationError(expression, messages.ambiguous_field_name(name.namePlain))
    }

    private fun validationError(expression: FieldExpression, message: String) = TreeSqlValidationException(expression.position, message)
}
