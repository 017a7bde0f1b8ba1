/*
 * Adds access-control predicates to the tables that a statement reads from. append first collects
 * every named FROM item reachable from the statement into an identity map. It then walks the
 * statement's own nodes backwards, builds a predicate for each collected item from its view and
 * alias, and hands the predicate to TablePredicateAppender along with the live iterator. Nodes
 * inserted by that appending are not in the map, so they are skipped. Attribute resolution runs
 * only after the walk ends, and only on the parents that received predicates.
 */
package com.e1c.g5.treesql.internal.lang.transformation.rls

import com.e1c.g5.datalayer.mapping.typemapping.ITypesMapping
import com.e1c.g5.datalayer.misc.DO_SLOW_CHECK
import com.e1c.g5.datalayer.typemirrors.BaseValueConverter
import com.e1c.g5.datalayer.typemirrors.spi.ITypeMirrorRegistry
import com.e1c.g5.datalayer.views.IViewProvider
import com.e1c.g5.treesql.ast.FakeNode
import com.e1c.g5.treesql.ast.IQueryNode
import com.e1c.g5.treesql.ast.lightNodeIterator
import com.e1c.g5.treesql.ast.statements.IStatement
import com.e1c.g5.treesql.ast.statements.NamedFromListItem
import com.e1c.g5.treesql.ast.statements.RestrictionMode
import com.e1c.g5.treesql.ast.statements.SelectStatement
import com.e1c.g5.treesql.astprocessing.nodeIterator
import com.e1c.g5.treesql.internal.lang.functions.IFunctionRegistry
import com.e1c.g5.treesql.internal.lang.schema.IFieldExpressionProvider
import com.e1c.g5.treesql.internal.lang.transformation.AttributeResolver
import com.e1c.g5.treesql.internal.lang.transformation.TablePredicateAppender
import com.e1c.g5.treesql.internal.lang.transformation.compound.ITypeSystemContext
import com.e1c.g5.treesql.internal.lang.transformation.context.TableAliasGenerator
import com.e1c.g5.treesql.lang.execution.IAccessControl
import com.e1c.g5.treesql.text.QueryStringBuilder
import com.e1c.g5.treesql.text.TextGenerator
import com.e1c.g5.treesql.virtualview.IVirtualViewProcessingProvider
import com.e1c.g5rt.types.IG5Type
import com.e1c.g5rt.utils.common.LangAlias
import com.e1c.g5rt.utils.common.Term
import java.text.Collator
import java.util.IdentityHashMap
import org.threeten.bp.DayOfWeek

internal val RENAMED_TABLE_ALIAS = Term.term("RT", "ПТ")

class RlsPredicateAppender internal constructor(
    private val collator: Collator,
    private val langAlias: LangAlias,
    private val supportEngineerMode: Boolean,
    private val accessControl: IAccessControl,
    private val typesMapping: ITypesMapping?,
    private val viewProvider: IViewProvider,
    private val virtualViewProcessingProvider: IVirtualViewProcessingProvider,
    private val textGeneratorFactory: (QueryStringBuilder) -> TextGenerator,
    private val functionRegistry: IFunctionRegistry,
    private val typeSystemContext: ITypeSystemContext,
    private val baseValueConverter: BaseValueConverter<IG5Type>,
    private val fieldExpressionProvider: IFieldExpressionProvider,
    private val attributeResolver: AttributeResolver,
    private val tableAliasGenerator: TableAliasGenerator,
    private val tablePredicateAppender: TablePredicateAppender,
    private val beginOfWeek: DayOfWeek,
    private val isV8: Boolean
) {
    // Read from typeSystemContext on every access rather than captured once at construction.
    private val typeMirrorRegistry: ITypeMirrorRegistry<IG5Type>
        get() = typeSystemContext.typeMirrorRegistry

    fun append(statement: IStatement) {
        // Any restriction mode other than ALLOWED is rejected with UnsupportedOperationException
        // before any node is visited or changed.
        if (getRestrictionMode(statement) != RestrictionMode.ALLOWED)
            throw UnsupportedOperationException()

        val namedItems = collectNamedFromItems(statement)
        // Nested queries are left out of the walk. This same iterator is later passed to
        // appendPredicate while the walk is still in progress.
        val iterator = statement.nodeIterator(nestedQueries = false, reverse = true)

        val parentsToResolve = mutableListOf<IQueryNode>()

        while (iterator.hasNext()) {
            val node = iterator.next()

            // Only items collected before any predicate was appended are processed
            if (node !is NamedFromListItem || !namedItems.containsKey(node))
                continue

            // With slow checks on, reaching an item a second time fails here. Setting the flag
            // lets the check after the loop confirm that every collected item was visited exactly
            // once.
            if (DO_SLOW_CHECK) check(namedItems[node] == false) { "" }
            namedItems[node] = true

            val view = viewProvider.getView(node.name)
            // node.alias!! throws if the item has no alias. A null result means this table gets no
            // predicate and no later resolution.
            val predicate = prepareRlsPredicate(collator,
                typesMapping,
                accessControl,
                viewProvider,
                virtualViewProcessingProvider,
                textGeneratorFactory,
                typeMirrorRegistry,
                baseValueConverter,
                functionRegistry,
                fieldExpressionProvider,
                langAlias,
                tableAliasGenerator,
                supportEngineerMode,
                view,
                node.alias!!,
                beginOfWeek,
                isV8
            )
            if (predicate != null) {
                tablePredicateAppender.appendPredicate(node, predicate, iterator)

                // The appended predicate must have a real parent, because that parent is what gets
                // resolved later. If it is still parented by FakeNode, this fails with
                // IllegalStateException.
                check(predicate.parent !== FakeNode)
                parentsToResolve += predicate.parent
            }
        }

        if (DO_SLOW_CHECK) check(namedItems.values.all { it }) { "" }

        // Resolution waits until the traversal is over, so it never runs while the iterator is
        // still walking the tree that appendPredicate modifies.
        for (parentToResolve in parentsToResolve)
            attributeResolver.resolve(typeSystemContext, parentToResolve)
    }

    // For a SELECT, only the first union part's mode is consulted. Any other kind of statement is
    // treated as ALLOWED.
    private fun getRestrictionMode(statement: IStatement): RestrictionMode =
        if (statement is SelectStatement) statement.unionParts.first().restrictionMode
        else RestrictionMode.ALLOWED

    // NB: forcing identity comparison
    private fun collectNamedFromItems(startNode: IQueryNode): MutableMap<IQueryNode, Boolean> {
        // IdentityHashMap keys by reference, so two structurally equal FROM items are tracked as
        // separate entries instead of colliding through equals.
        val result = IdentityHashMap<IQueryNode, Boolean>()
        for (namedFromListItem in startNode.lightNodeIterator().asSequence().filterIsInstance<NamedFromListItem>())
            result[namedFromListItem] = false
        return result
    }
}
