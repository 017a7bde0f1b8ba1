/*
 * Slices a structure literal into one database slot. Slot 0 of a type-id essence gets a static
 * type id for the structure type. Any other slot goes to sliceStructure, which finds the field
 * stored in that slot and slices that field's value through the facade. It then wraps the result
 * in a CastExpression when its computed type descriptor differs from the one the mapping expects.
 */
package com.e1c.g5.treesql.internal.lang.transformation.compound.expressions

import com.e1c.g5.datalayer.mapping.SlotEssence
import com.e1c.g5.datalayer.mapping.typemapping.ITypesMapping
import com.e1c.g5.datalayer.mapping.typemapping.getFieldInfoBySlot
import com.e1c.g5.datalayer.typemirrors.PrimitiveTypeMirror
import com.e1c.g5.datalayer.typemirrors.StructuralTypeMirror
import com.e1c.g5.datalayer.typemirrors.dbms.DB_TYPE_MAP
import com.e1c.g5.treesql.ast.expressions.CastExpression
import com.e1c.g5.treesql.ast.expressions.IExpression
import com.e1c.g5.treesql.ast.expressions.StructureExpression
import com.e1c.g5.treesql.internal.lang.transformation.context.typecalculation.ITypeCalculator

class StructureExpressionSlicer(
        private val dbTypeCalculator: ITypeCalculator,
        private val slicingFacade: IExpressionSlicingFacade
) : ISingleExpressionSlicer<StructureExpression> {

    override fun slice(node: StructureExpression, target: SlotEssence): IExpression = with(node) {
        if (target.essence.isTypeIdPart && target.slot == 0)
            slicingFacade.generateStaticTypeIdExpression(structureType, target.essence)
        else sliceStructure(dbTypeCalculator, slicingFacade.domainTypeSystemContext.typesMapping, slicingFacade, structureType, fieldValues, target)
    }
}

internal fun sliceStructure(
    dbTypeCalculator: ITypeCalculator,
    typesMapping: ITypesMapping,
    slicingFacade: IExpressionSlicingFacade,
    type: StructuralTypeMirror,
    fieldValues: List<IExpression>,
    target: SlotEssence,
): IExpression {

    // Slot 0 of a type-id essence belongs to the structure itself and must be handled by the
    // caller.
    require(!(target.essence.isTypeIdPart && target.slot == 0))

    val fieldsSlots = typesMapping.getFieldInfoBySlot(type)

    // Slots of this type start after getSlotsShift, so e.g. a shift of 1 and target slot 3 pick
    // list entry 2.
    val fieldData = fieldsSlots[target.slot - typesMapping.getSlotsShift(type)]

    val fieldValue = fieldValues[fieldData.fieldIndex]

    // forSlot renumbers the essence to the field's own slot.
    val sliceExpression = slicingFacade.sliceOrGenValueExpression(fieldValue, target.essence.forSlot(fieldData.slot))

    val physicalType: PrimitiveTypeMirror = DB_TYPE_MAP[target.essence.valueNature]

    return if (physicalType.typeDescriptorClass != null) {

        val sliceExpressionType = dbTypeCalculator.getExpressionType(slicingFacade.dbTypeSystemContext, sliceExpression)

        val field = type.fields[fieldData.fieldIndex]

        val essenceTypeDescriptor = typesMapping.getEssenceTypeDescriptor(
            field.typeDomain, fieldData.slot, target.essence
        )
        check(essenceTypeDescriptor != null)
        // The cast is added only on a mismatch, so an already matching slice is returned
        // unchanged.
        if (essenceTypeDescriptor != sliceExpressionType.typeDescriptor(physicalType)) {
            CastExpression(sliceExpression, DB_TYPE_MAP[target.essence.valueNature], essenceTypeDescriptor)
        } else {
            sliceExpression
        }
    } else {
        sliceExpression
    }

}
