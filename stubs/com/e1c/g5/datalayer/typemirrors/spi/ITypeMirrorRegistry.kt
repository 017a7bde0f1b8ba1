// Stand-in for the platform's data layer: only the members this library calls.
package com.e1c.g5.datalayer.typemirrors.spi

import com.e1c.g5.datalayer.typemirrors.PrimitiveTypeMap
import com.e1c.g5.datalayer.typemirrors.TypeMirror

/**
 * Two-way mapping between the host types of one type system and their type mirrors. Every mirror
 * it returns carries [typeSystemId], and its primitive mirrors are those of [typeMap].
 */
interface ITypeMirrorRegistry<THostType> {
    val typeMap: PrimitiveTypeMap

    val typeSystemId: String
        get() = typeMap.typeSystemId

    /**
     * Null when the host type has no mirror in this type system.
     */
    fun findTypeMirror(hostType: THostType): TypeMirror?

    fun getTypeMirror(hostType: THostType): TypeMirror =
        findTypeMirror(hostType) ?: throw IllegalArgumentException("No type mirror for $hostType in type system $typeSystemId")

    /**
     * The inverse of [getTypeMirror]; fails for a mirror of another type system.
     */
    fun getHostType(typeMirror: TypeMirror): THostType
}

/**
 * The registry of an external connection: its mirrors belong to the connection's own type system,
 * and they meet the main type system through the shared host types.
 */
interface IExternalTypeMirrorRegistry<THostType> : ITypeMirrorRegistry<THostType>
