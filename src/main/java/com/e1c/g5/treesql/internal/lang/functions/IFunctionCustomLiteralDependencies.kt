/*
 * Gives custom literal handling a type mirror registry; typeMap defaults to that registry's
 * primitive type map.
 */
package com.e1c.g5.treesql.internal.lang.functions

import com.e1c.g5.datalayer.typemirrors.PrimitiveTypeMap
import com.e1c.g5.datalayer.typemirrors.spi.ITypeMirrorRegistry
import com.e1c.g5rt.types.IG5Type

interface IFunctionCustomLiteralDependencies {
    val typeMirrorRegistry: ITypeMirrorRegistry<IG5Type>
    val typeMap: PrimitiveTypeMap get() = typeMirrorRegistry.typeMap
}
