package com.e1c.g5.treesql.internal.lang.transformation.compound.expressions.value

import com.e1c.g5.datalayer.mapping.SlotEssence
import com.e1c.g5.datalayer.mapping.typemapping.ITypesMapping
import com.e1c.g5.datalayer.mapping.typemapping.getFieldInfoBySlot
import com.e1c.g5.datalayer.typemirrors.StructuralTypeMirror
import com.e1c.g5.datalayer.typemirrors.TypeMirrorDomain
import com.e1c.g5.treesql.ast.expressions.CaseExpression
import com.e1c.g5.treesql.ast.expressions.IExpression
import com.e1c.g5.treesql.ast.expressions.StructureFieldExpression
import com.e1c.g5.treesql.ast.expressions.check.IsNullExpression
import com.e1c.g5.treesql.internal.lang.transformation.compound.expressions.IExpressionSlicingFacade
import com.e1c.g5.treesql.internal.lang.transformation.context.typecalculation.ITypeCalculator

/**
 * The type id part at a slot after the first of a structure field's value, a column the mapping
 * does not store: the value held in that slot has a single type, so its type id is static. The
 * type id is NULL while the field is.
 */
internal fun generateStructureFieldType(
    slicingFacade: IExpressionSlicingFacade,
    typeCalculator: ITypeCalculator,
    node: StructureFieldExpression,
    target: SlotEssence,
): IExpression {
    // Value columns are never generated here, only type ids.
    require(target.essence.isTypeIdPart)
    val domainContext = slicingFacade.domainTypeSystemContext
    val typeMap = domainContext.typeMap
    val slotType = getSlotTypeDomain(domainContext.typesMapping, node.field.typeDomain, target.slot)
    // Several non-NULL types in the slot cannot share one static id. Reaching this means the
    // mapping does not store an id it needs.
    val type = checkNotNull((slotType.typeSet - typeMap.null_).singleOrNull()) {
        "Type id of slot ${target.slot} of $node is not stored, but its type $slotType is not single"
    }
    val typeId = slicingFacade.generateStaticTypeIdExpression(type, target.essence)
    // Either the field itself or the value inside the slot may be NULL. In both cases the id
    // follows the nullable marker of the node.
    return if (typeCalculator.getExpressionType(domainContext, node).isNullable || slotType.isNullable) {
        CaseExpression.Description.createSimple(IsNullExpression(slicingFacade.getNullableMarker(node), true), typeId, null)
    } else {
        typeId
    }
}

/**
 * The type domain of the value that fills [slot] of a value of [typeDomain]: slot 0 is the value
 * itself, and a later slot belongs to a field of its structural type, found the way the mapping
 * lays the fields out.
 */
internal fun getSlotTypeDomain(typesMapping: ITypesMapping, typeDomain: TypeMirrorDomain, slot: Int): TypeMirrorDomain {
    if (slot == 0) return typeDomain
    // Only a single structural type can tell which field a later slot belongs to.
    val structure = typeDomain.typeSet.filterIsInstance<StructuralTypeMirror>().singleOrNull()
        ?: throw IllegalStateException("Slot $slot of $typeDomain does not belong to a single structural type")
    val shift = typesMapping.getSlotsShift(structure)
    check(slot >= shift) { "Slot $slot of $typeDomain is before the fields of $structure" }
    // Example: with a shift of 2, slot 5 is entry 3 of the field infos. Unlike the constant walk,
    // a slot past the last field throws here.
    val fieldInfo = typesMapping.getFieldInfoBySlot(structure)[slot - shift]
    return getSlotTypeDomain(typesMapping, structure.fields[fieldInfo.fieldIndex].typeDomain, fieldInfo.slot)
}
