/*
 * Adds "main" mapping and registry accessors alongside the current ones inherited from
 * ITypeSystemContext.
 */
package com.e1c.g5.treesql.internal.lang.transformation.compound

import com.e1c.g5.datalayer.mapping.typemapping.ITypesMapping
import com.e1c.g5.datalayer.typemirrors.spi.ITypeMirrorRegistry
import com.e1c.g5rt.types.IG5Type

internal interface ITypeSystemContextForExternal : ITypeSystemContext {
    val mainTypesMapping: ITypesMapping
    val mainTypeMirrorRegistry: ITypeMirrorRegistry<IG5Type>
}
