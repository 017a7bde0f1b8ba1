/*
 * Turns a structure field access into the expression for one slot and essence of the field's
 * mapped storage. It reads the essences stored per slot for the field's type domain and finds
 * where the field's slots start within the structure's slot layout. Stored essences are then
 * sliced from the base expression at the offset slot. Type-id parts that are not stored are
 * generated instead.
 */
package com.e1c.g5.treesql.internal.lang.transformation.compound.expressions

import com.e1c.g5.datalayer.mapping.SlotEssence
import com.e1c.g5.datalayer.mapping.typemapping.getSlotsByStructureFieldIndex
import com.e1c.g5.datalayer.typemirrors.StructuralTypeMirror
import com.e1c.g5.treesql.ast.expressions.IExpression
import com.e1c.g5.treesql.ast.expressions.StructureFieldExpression
import com.e1c.g5.treesql.internal.lang.transformation.compound.expressions.value.generateStructureFieldType
import com.e1c.g5.treesql.internal.lang.transformation.context.typecalculation.ITypeCalculator

internal class StructureFieldExpressionSlicer(
    private val slicingFacade: IExpressionSlicingFacade,
    private val typeCalculator: ITypeCalculator,
) : ISingleExpressionSlicer<StructureFieldExpression> {

    override fun slice(node: StructureFieldExpression, target: SlotEssence): IExpression {

        val typesMapping = slicingFacade.domainTypeSystemContext.typesMapping

        val essencesAtSlots = typesMapping.getEssences(node.field.typeDomain)

        val essences = essencesAtSlots[target.slot]
        // Precondition: the requested essence is either stored at this slot of the field's domain
        // or is a type-id part; anything else throws IllegalArgumentException.
        require(essences.contains(target.essence) || target.essence.isTypeIdPart)

        val structureType: StructuralTypeMirror = node.field.structuralType
        val fieldIndex = structureType.fields.indexOf(node.field)
        // The first slot of this field inside the structure's slot layout, looked up by the
        // field's position among the structure's fields.
        val startSlot = typesMapping.getSlotsByStructureFieldIndex(structureType)[fieldIndex]

        return if (essencesAtSlots[target.slot].contains(target.essence)) {
            // Example: if the field starts at structure slot 3 and slot 1 of the field is
            // requested, the base expression is sliced at slot 4.
            val sliceSlot = startSlot + target.slot
            slicingFacade.sliceValueExpression(node.baseExpression, target.essence.forSlot(sliceSlot))
        } else {

            require(target.essence.isTypeIdPart)

            // Slot 0 of the type id comes from the facade; other type-id slots are built by
            // generateStructureFieldType.
            if (target.slot == 0) {
                slicingFacade.generateTypeIdExpression(node, target.essence)
            } else {
                generateStructureFieldType(slicingFacade, typeCalculator, node, target)
            }

        }
    }
}
