// Stand-in for the platform's data layer: only the members this library calls.
package com.e1c.g5.datalayer.mapping.typemapping

import com.e1c.g5.datalayer.typemirrors.StructuralTypeMirror

/**
 * Field [fieldIndex] of a structure stores its own slot [slot] in the slot this info describes.
 */
data class StructureFieldInfo(val fieldIndex: Int, val slot: Int)

/**
 * Slot of a value of the structural type where each field starts, by field index. Each field takes
 * as many slots as its type domain needs, starting from [ITypesMapping.getSlotsShift].
 */
fun ITypesMapping.getSlotsByStructureFieldIndex(type: StructuralTypeMirror): List<Int> {
    var next = getSlotsShift(type)
    return type.fields.map { field -> next.also { next += getEssences(field.typeDomain).size } }
}

/**
 * The field data of each slot from the slots shift on: index 0 describes slot getSlotsShift(type).
 */
fun ITypesMapping.getFieldInfoBySlot(type: StructuralTypeMirror): List<StructureFieldInfo> =
    type.fields.flatMapIndexed { index, field ->
        List(getEssences(field.typeDomain).size) { slot -> StructureFieldInfo(index, slot) }
    }
