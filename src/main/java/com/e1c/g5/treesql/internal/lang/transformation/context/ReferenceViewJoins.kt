package com.e1c.g5.treesql.internal.lang.transformation.context

import com.e1c.g5.datalayer.misc.LongName
import com.e1c.g5.datalayer.misc.TextPosition
import com.e1c.g5.datalayer.misc.TreeSqlValidationException
import com.e1c.g5.datalayer.types.IReferenceType
import com.e1c.g5.datalayer.views.IExpressionField
import com.e1c.g5.datalayer.views.IField
import com.e1c.g5.datalayer.views.IReferenceView
import com.e1c.g5.datalayer.views.IViewProvider
import com.e1c.g5.treesql.IParameterCachingBoundContainer
import com.e1c.g5.treesql.ast.FakeNode
import com.e1c.g5.treesql.ast.IQueryNode
import com.e1c.g5.treesql.ast.expressions.CompareExpression
import com.e1c.g5.treesql.ast.expressions.CompareOperator
import com.e1c.g5.treesql.ast.expressions.IExpression
import com.e1c.g5.treesql.ast.expressions.value.FieldExpression
import com.e1c.g5.treesql.ast.expressions.value.LinkedField
import com.e1c.g5.treesql.ast.misc.deepCopy
import com.e1c.g5.treesql.ast.nodeSequence
import com.e1c.g5.treesql.ast.statements.IFromListItem
import com.e1c.g5.treesql.ast.statements.IFromListOwner
import com.e1c.g5.treesql.ast.statements.JoinFromListItem
import com.e1c.g5.treesql.ast.statements.JoinType
import com.e1c.g5.treesql.ast.statements.NamedFromListItem
import com.e1c.g5.treesql.ast.withPosition
import com.e1c.g5.treesql.ast.withoutParent
import com.e1c.g5.treesql.internal.lang.messages
import com.e1c.g5.treesql.internal.lang.schema.IFieldExpressionProvider
import com.e1c.g5.treesql.internal.lang.transformation.ExpressionFieldResolver
import com.e1c.g5.treesql.internal.lang.transformation.compound.ITypeSystemContext
import com.e1c.g5.treesql.internal.lang.transformation.context.linking.FieldLinker
import com.e1c.g5.treesql.internal.lang.transformation.context.linking.TableLinker
import com.e1c.g5rt.types.utils.INamespaceContext
import com.e1c.g5rt.types.utils.QNames
import com.e1c.g5rt.utils.common.LangAlias

/**
 * The implicit joins that read attributes through references (`Doc.Counterparty.Name`): the table
 * of the reference type joined as `LEFT JOIN view AS alias ON reference = alias.<reference field>`
 * next to the tables the reference comes from. One join serves every attribute of the same
 * reference in the same place. The constructor only keeps its arguments; [init] gives the
 * collaborators made later.
 */
class ReferenceViewJoins internal constructor(
    private val langAlias: LangAlias,
    private val namespaceContext: INamespaceContext,
    private val ownerName: QNames?,
    private val viewProvider: IViewProvider,
    private val fieldExpressionProvider: IFieldExpressionProvider,
    private val parameterBoundContainer: IParameterCachingBoundContainer,
    private val tableAliasGenerator: TableAliasGenerator,
) {
    /**
     * Set only by init; touching either one before init throws
     * UninitializedPropertyAccessException.
     */
    private lateinit var tableLinker: TableLinker
    private lateinit var fieldLinker: FieldLinker
    /**
     * Every join made so far, searched before a new one is added.
     */
    private val joins = ArrayList<Join>()

    /** [table] joined into [place] (a join whose condition uses it, or a FROM list owner) for [reference]. */
    private class Join(val place: IQueryNode, val reference: IExpression, val view: IReferenceView, val table: NamedFromListItem)

    internal fun init(tableLinker: TableLinker, fieldLinker: FieldLinker) {
        this.tableLinker = tableLinker
        this.fieldLinker = fieldLinker
    }

    /** The table whose rows the references of [type] point at. */
    fun getReferenceView(type: IReferenceType, position: TextPosition?): IReferenceView =
        viewProvider.findView(type)
            ?: throw TreeSqlValidationException(position, messages.object_table_forming_reference_type_not_found(type.viewName))

    /** The table named [viewName] that forms a reference type (the view a reference type mirror names). */
    fun getReferenceView(viewName: LongName, position: TextPosition?): IReferenceView =
        viewProvider.findView(null, viewName).filterIsInstance<IReferenceView>()
            .let { views -> views.singleOrNull() ?: views.singleOrNull { it.name == viewName } }
            ?: throw TreeSqlValidationException(position, messages.object_table_forming_reference_type_not_found(viewName))

    /**
     * `reference.field`: [field] of [view] read through the join for [reference], an expression still
     * in the query whose values are references to rows of [view]. The join is added on first use.
     * An expression field comes back as its expression over the joined table. [joinValue] is what
     * the join condition compares with the reference field (a copy of [reference] by default; e.g.
     * a cast of it to the reference type of [view] when it may hold references of other types).
     */
    internal fun getAttribute(
        typeSystemContext: ITypeSystemContext,
        reference: IExpression,
        view: IReferenceView,
        field: IField,
        joinValue: IExpression = reference.deepCopy(true),
    ): IExpression {
        val table = getJoinedTable(typeSystemContext, reference, view, joinValue)
        val alias = table.alias!!
        // An expression field is expanded over the joined alias instead of being read as a column.
        if (field is IExpressionField) {
            return ExpressionFieldResolver.getExpression(
                viewProvider, fieldExpressionProvider, parameterBoundContainer, fieldLinker, tableAliasGenerator, langAlias,
                field, alias
            ).withPosition(reference.position)
        }
        // The new field is linked straight to the joined table and field.
        return FieldExpression(alias, field.getName(langAlias)).withPosition(reference.position)
            .also { it.linkedField = LinkedField(table, field) }
    }

    private fun getJoinedTable(
        typeSystemContext: ITypeSystemContext,
        reference: IExpression,
        view: IReferenceView,
        joinValue: IExpression
    ): NamedFromListItem {
        val place = findPlace(reference)
        // Place is matched by identity and reference by equality. A table whose parent is FakeNode
        // is no longer attached, so its join is not reused.
        joins.firstOrNull { it.place === place && it.view == view && it.reference == reference && it.table.parent !== FakeNode }
            ?.let { return it.table }
        // The FROM items of every field inside the reference. The join must wrap an item that
        // holds all of them.
        val tables = reference.nodeSequence().filterIsInstance<FieldExpression>()
            .map { fieldLinker.getLinkedField(typeSystemContext, it).table }.toList()
        val table = NamedFromListItem(view.getName(langAlias), tableAliasGenerator.generateTableAlias(langAlias = langAlias))
            .withPosition(reference.position)
        tableLinker.linkView(table, view)
        // The existing item is detached and becomes the left side. The new table is then always
        // the right side of a LEFT JOIN, so no row of the existing item is lost.
        fun joinTo(item: IFromListItem) = JoinFromListItem(
            item.withoutParent(), table, JoinType.LEFT,
            CompareExpression(
                CompareOperator.EQ, joinValue,
                FieldExpression(table.alias, view.referenceField.getName(langAlias)).also { it.linkedField = LinkedField(table, view.referenceField) },
                synthetic = true
            ).withPosition(reference.position)
        ).withPosition(reference.position)
        // The join goes around the side (or the top-level FROM item) that holds the tables of the reference.
        fun IFromListItem.holdsAll() = tables.all { t -> nodeSequence().any { it === t } }
        when (place) {
            is JoinFromListItem ->
                if (!place.left.holdsAll() && place.right.holdsAll()) place.right = joinTo(place.right) else place.left = joinTo(place.left)
            is IFromListOwner -> {
                val fromList = place.fromList
                if (fromList.isEmpty()) {
                    // With no FROM items there is nothing to join the table to.
                    throw TreeSqlValidationException(reference.position, messages.couldnt_determine_expressions_field_source())
                }
                // When no item holds all the tables, the first item is used.
                val index = fromList.indexOfFirst { it.holdsAll() }.coerceAtLeast(0)
                fromList[index] = joinTo(fromList[index])
            }
        }
        // Recorded only after the tree has been changed, keyed by place, view and reference.
        joins += Join(place, reference.deepCopy(), view, table)
        return table
    }

    /** The nearest join whose condition holds [reference], or else the nearest FROM list owner. */
    private fun findPlace(reference: IExpression): IQueryNode {
        var child: IQueryNode = reference
        var current = reference.parent
        while (current !== FakeNode) {
            // && binds tighter than ||. A join counts as the place only when the reference came up
            // through its condition, not through one of its sides.
            if (current is IFromListOwner || current is JoinFromListItem && current.condition === child) {
                return current
            }
            child = current
            current = current.parent
        }
        // Reaching FakeNode without an owner means the reference is outside any FROM list.
        throw TreeSqlValidationException(reference.position, messages.couldnt_determine_expressions_field_source())
    }
}
