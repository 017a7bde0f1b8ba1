/*
 * Gives transformations the type mappings and mirror registry they work with. It also carries
 * external-connection state that addExternalConnectionId and popLastExternalConnectionId change.
 */
package com.e1c.g5.treesql.internal.lang.transformation.compound

import com.e1c.g5.datalayer.mapping.typemapping.ITypesMapping
import com.e1c.g5.datalayer.typemirrors.PrimitiveTypeMap
import com.e1c.g5.datalayer.typemirrors.spi.ITypeMirrorRegistry
import com.e1c.g5rt.types.IG5Type

interface ITypeSystemContext {
    val externalConnectionId: Int?
    val externalConnectionStackLevel: Int

    fun addExternalConnectionId(externalConnectionId: Int?)
    fun popLastExternalConnectionId()

    /**
     * Derived from the registry unless an implementation overrides it.
     */
    val typeMap: PrimitiveTypeMap
        get() = typeMirrorRegistry.typeMap

    val typesMapping: ITypesMapping
    val typeMirrorRegistry: ITypeMirrorRegistry<IG5Type>
    val externalAware: Boolean
}
