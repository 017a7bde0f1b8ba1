package com.e1c.g5.treesql.internal.lang.transformation.compound.expressions.value

import com.e1c.g5.datalayer.mapping.SlotEssence
import com.e1c.g5.datalayer.misc.TreeSqlValidationException
import com.e1c.g5.datalayer.views.INamedView
import com.e1c.g5.treesql.ast.expressions.CaseExpression
import com.e1c.g5.treesql.ast.expressions.IExpression
import com.e1c.g5.treesql.ast.expressions.check.IsNullExpression
import com.e1c.g5.treesql.ast.expressions.dbms.synthetic.DbFieldExpression
import com.e1c.g5.treesql.ast.expressions.value.ConstantExpression
import com.e1c.g5.treesql.ast.expressions.value.FieldExpression
import com.e1c.g5.treesql.ast.statements.SubQueryFromListItem
import com.e1c.g5.treesql.customsource.IExternalConnectionsManagerBase
import com.e1c.g5.treesql.internal.lang.messages
import com.e1c.g5.treesql.internal.lang.transformation.compound.expressions.IExpressionSlicingFacade
import com.e1c.g5.treesql.internal.lang.transformation.compound.expressions.ISingleExpressionSlicer
import com.e1c.g5.treesql.internal.lang.transformation.context.linking.FieldLinker
import com.e1c.g5.treesql.internal.lang.transformation.context.typecalculation.ITypeCalculator

/**
 * A field becomes the database column that holds the target slot and essence of it. A field of a
 * view of an external connection is sliced by that connection's slicer. A column the field does not
 * have is generated: a type id that follows from the field's single type, or NULL.
 */
internal class FieldExpressionSlicer(
    private val externalConnectionsManager: IExternalConnectionsManagerBase,
    private val domainTypeCalculator: ITypeCalculator,
    private val fieldLinker: FieldLinker,
    private val slicingFacade: IExpressionSlicingFacade,
) : ISingleExpressionSlicer<FieldExpression> {

    override fun slice(node: FieldExpression, target: SlotEssence): IExpression {
        val domainContext = slicingFacade.domainTypeSystemContext
        val linkedField = fieldLinker.getLinkedField(domainContext, node)
        val table = linkedField.table
        val field = linkedField.field

        // The field of an external view, or any field while the slicing is inside an external
        // connection, belongs to that connection's type system.
        val externalConnectionId = (field.view as? INamedView)
            ?.takeIf { table !is SubQueryFromListItem }
            ?.let { externalConnectionsManager.getExternalViewInfo(it)?.id }
            ?: domainContext.externalConnectionId
        // The external slicer handles every target, type ids included. A subquery item never takes
        // its connection from the view, only from the context.
        if (externalConnectionId != null) {
            return externalConnectionsManager.getSlicer(externalConnectionId).sliceFieldExpression(slicingFacade, node, target)
        }

        val typesMapping = domainContext.typesMapping
        val fieldType = domainTypeCalculator.getExpressionType(domainContext, node)
        // The columns the field has in each slot: a subquery column has those its select was sliced
        // into, a table field those its type needs.
        val subQueryMapping = (table as? SubQueryFromListItem)?.let { slicingFacade.getSelectColumnFieldMapping(it.subQuery, field.name) }
        val typeEssences = typesMapping.getEssences(fieldType)
        // A subquery has only the columns its select was sliced into, which may be fewer than the
        // field's type needs.
        fun hasColumn(slotEssence: SlotEssence): Boolean = if (subQueryMapping != null) {
            subQueryMapping.dbFields.getOrNull(slotEssence.slot)?.containsKey(slotEssence.essence) == true
        } else {
            typeEssences.getOrNull(slotEssence.slot)?.contains(slotEssence.essence) == true
        }
        fun column(slotEssence: SlotEssence): IExpression =
            DbFieldExpression(table.alias, field, slotEssence.slot, slotEssence.essence, fieldType)

        if (hasColumn(target)) return column(target)

        // Value columns are never generated from the type; they are either stored or NULL.
        if (!target.essence.isTypeIdPart) {
            // A value of the field's type that needs the column must find it in the subquery.
            if (typeEssences.getOrNull(target.slot)?.contains(target.essence) == true) {
                // The field's type needs this column, but the subquery did not produce it. This is
                // an error rather than a NULL that would lose the value.
                throw TreeSqlValidationException(
                    node.position,
                    messages.field_mapping_not_found_for_essence(field.name.namePlain, target.essence.textId)
                )
            }
            // The field's type never fills this column, so NULL is the exact value.
            return ConstantExpression.Description.nullConst()
        }

        // A type id that is not stored follows from the only type of the value in the slot.
        val slotType = getSlotTypeDomain(typesMapping, fieldType, target.slot)
        // Several non-NULL types would need a stored id to tell them apart, so that case is an
        // error. Only a slot whose type set holds nothing but NULL gives a NULL id.
        val type = (slotType.typeSet - domainContext.typeMap.null_).singleOrNull()
            ?: return if (slotType.typeSet.all { it == domainContext.typeMap.null_ }) {
                ConstantExpression.Description.nullConst()
            } else {
                throw TreeSqlValidationException(node.position, messages.field_mapping_not_found_for_essence(field.name.namePlain, target.essence.textId))
            }
        val typeId = slicingFacade.generateStaticTypeIdExpression(type, target.essence)
        // Neither the field nor the value in the slot can be NULL, so the id needs no guard.
        if (!fieldType.isNullable && !slotType.isNullable) return typeId
        // The type id is NULL while the value is: any column of the slot (or of slot 0) tells.
        val marker = (typeEssences.getOrNull(target.slot).orEmpty().map { it.forSlot(target.slot) } +
            typeEssences.first().map { it.forSlot(0) })
            .firstOrNull { hasColumn(it) }
            ?: return typeId
        // The marker is the first stored column of the target slot, else of slot 0. When the field
        // has no such column, the unguarded type id is returned above.
        return CaseExpression.Description.createSimple(IsNullExpression(column(marker), true), typeId, null)
    }
}
