// Stand-in for the platform's data layer: only the members this library calls.
package com.e1c.g5.datalayer.mapping.typemapping

import com.e1c.g5.datalayer.mapping.EssenceDescription
import com.e1c.g5.datalayer.mapping.IDbFieldEssence
import com.e1c.g5.datalayer.typemirrors.PrimitiveTypeMap
import com.e1c.g5.datalayer.typemirrors.PrimitiveTypeNature
import com.e1c.g5.datalayer.typemirrors.StructuralTypeMirror
import com.e1c.g5.datalayer.typemirrors.TypeDescriptor
import com.e1c.g5.datalayer.typemirrors.TypeMirror
import com.e1c.g5.datalayer.typemirrors.TypeMirrorDomain

/**
 * Column of a primitive type nature: values of that nature are stored in [essence].
 */
data class PrimitiveTypeMapping(val nature: PrimitiveTypeNature, val essence: IDbFieldEssence)

/**
 * Maps types to database columns. A value of a compound type takes several slots: slot 0 holds
 * the type id parts and the primitive values, and the fields of a structural type take the slots
 * from [getSlotsShift] on, one slot group per field (see [getSlotsByStructureFieldIndex]).
 */
interface ITypesMapping {
    val typeMap: PrimitiveTypeMap

    val essenceDescription: EssenceDescription

    fun getMapping(nature: PrimitiveTypeNature): PrimitiveTypeMapping

    /**
     * For each slot, the essences needed to store values of any of the types; the null type needs
     * only the type id parts.
     */
    fun getEssences(types: Set<TypeMirror>): List<Set<IDbFieldEssence>>

    fun getEssences(typeDomain: TypeMirrorDomain): List<Set<IDbFieldEssence>> = getEssences(typeDomain.typeSet)

    /**
     * First slot of the fields of a value of the structural type.
     */
    fun getSlotsShift(type: StructuralTypeMirror): Int

    /**
     * Descriptor of the column of the essence in the slot when it holds values of the domain (null
     * for natures without descriptors), and whether that column can be NULL for such values.
     */
    fun getEssenceTypeDescriptorAndNullability(
        typeDomain: TypeMirrorDomain,
        slot: Int,
        essence: IDbFieldEssence,
    ): Pair<TypeDescriptor?, Boolean>

    fun getEssenceTypeDescriptor(typeDomain: TypeMirrorDomain, slot: Int, essence: IDbFieldEssence): TypeDescriptor? =
        getEssenceTypeDescriptorAndNullability(typeDomain, slot, essence).first
}
