/*
 * Context built from a registry alone. Mirror and typeMap lookups work, but reading typesMapping
 * or mainTypesMapping throws UnsupportedOperationException, so it suits only code that needs no
 * mappings.
 */
package com.e1c.g5.treesql.internal.lang.transformation.compound

import com.e1c.g5.datalayer.mapping.typemapping.ITypesMapping
import com.e1c.g5.datalayer.typemirrors.spi.ITypeMirrorRegistry
import com.e1c.g5rt.types.IG5Type

internal class MainTypeSystemContextWithoutMapping(
    override val typeMirrorRegistry: ITypeMirrorRegistry<IG5Type>
) : ITypeSystemContextForExternal {
    /**
     * Delegates to typesMapping, so it throws the same exception instead of returning a value.
     */
    override val mainTypesMapping: ITypesMapping get() = typesMapping
    override val typesMapping: ITypesMapping get() = throw UnsupportedOperationException("typesMapping::get on context without types mapping")

    override val mainTypeMirrorRegistry: ITypeMirrorRegistry<IG5Type> get() = typeMirrorRegistry

    override val externalConnectionId: Int? get() = null
    override val externalConnectionStackLevel: Int get() = 0
    override fun addExternalConnectionId(externalConnectionId: Int?) {}
    override fun popLastExternalConnectionId() {}

    override val externalAware: Boolean get() = false
}
