/*
 * Context with no external connection: the main mapping and registry are simply the current ones.
 * The connection id is null at stack level 0, and the add and pop calls do nothing.
 */
package com.e1c.g5.treesql.internal.lang.transformation.compound

import com.e1c.g5.datalayer.mapping.typemapping.ITypesMapping
import com.e1c.g5.datalayer.typemirrors.spi.ITypeMirrorRegistry
import com.e1c.g5rt.types.IG5Type

internal class MainTypeSystemContext(
    override val typesMapping: ITypesMapping,
    override val typeMirrorRegistry: ITypeMirrorRegistry<IG5Type>
) : ITypeSystemContextForExternal {
    override val mainTypesMapping: ITypesMapping get() = typesMapping
    override val mainTypeMirrorRegistry: ITypeMirrorRegistry<IG5Type> get() = typeMirrorRegistry

    override val externalConnectionId: Int? get() = null
    override val externalConnectionStackLevel: Int get() = 0
    /**
     * Ignoring pushes and pops keeps externalConnectionId null however callers use them.
     */
    override fun addExternalConnectionId(externalConnectionId: Int?) {}
    override fun popLastExternalConnectionId() {}
    override val externalAware: Boolean get() = false
}
