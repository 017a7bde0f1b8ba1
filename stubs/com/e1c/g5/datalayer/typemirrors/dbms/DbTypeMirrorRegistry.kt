// Stand-in for the platform's data layer: only the members this library calls.
package com.e1c.g5.datalayer.typemirrors.dbms

import com.e1c.g5.datalayer.typemirrors.PrimitiveTypeMap
import com.e1c.g5.datalayer.typemirrors.PrimitiveTypeMirror
import com.e1c.g5.datalayer.typemirrors.PrimitiveTypeNature
import com.e1c.g5.datalayer.typemirrors.TypeMirror
import com.e1c.g5.datalayer.typemirrors.spi.ITypeMirrorRegistry

/**
 * The primitive types of the database, in which sliced expressions and columns are typed.
 */
val DB_TYPE_MAP: PrimitiveTypeMap = PrimitiveTypeMap("dbms", PrimitiveTypeNature.entries)

/**
 * The database type system: it has primitive types only, and their host types are their natures.
 */
object DbTypeMirrorRegistry : ITypeMirrorRegistry<PrimitiveTypeNature> {
    override val typeMap: PrimitiveTypeMap
        get() = DB_TYPE_MAP

    override fun findTypeMirror(hostType: PrimitiveTypeNature): TypeMirror? = typeMap.types[hostType]

    override fun getHostType(typeMirror: TypeMirror): PrimitiveTypeNature {
        require(typeMirror is PrimitiveTypeMirror && typeMirror.typeSystemId == typeSystemId) { "$typeMirror is not a database type" }
        return typeMirror.nature
    }
}
