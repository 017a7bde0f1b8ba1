// Stand-in for the platform's data layer: only the members this library calls.
package com.e1c.g5.datalayer.mapping

import com.e1c.g5.datalayer.typemirrors.StructuralTypeMirror
import com.e1c.g5.datalayer.typemirrors.TypeMirror
import com.e1c.g5.datalayer.typemirrors.UnknownTypeMirror
import com.e1c.g5.datalayer.typemirrors.spi.ITypeMirrorRegistry
import com.e1c.g5.datalayer.types.getName
import com.e1c.g5rt.types.IG5Type
import com.e1c.g5rt.utils.common.LangAlias

/**
 * Identifies a type in the database by the English qualified name of its host type, e.g.
 * "std::String". Types without a host type of [typeMirrorRegistry] (mirrors of other type systems,
 * unknown types and tuple types) have no name, so they are transient.
 */
class NameBasedDbTypeRegistry(private val typeMirrorRegistry: ITypeMirrorRegistry<IG5Type>) : IDbTypeRegistry {
    override fun getDbTypeId(type: TypeMirror): String {
        require(!isTransientType(type)) { "Transient type $type has no database id" }
        return typeMirrorRegistry.getHostType(type).getName(LangAlias.English).fullName
    }

    override fun isTransientType(type: TypeMirror): Boolean =
        type is UnknownTypeMirror || type is StructuralTypeMirror.Anonymous || type.typeSystemId != typeMirrorRegistry.typeSystemId
}
