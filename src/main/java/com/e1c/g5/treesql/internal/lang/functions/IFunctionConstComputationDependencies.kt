/*
 * Supplies what constant folding of a function needs: a type mirror registry, its primitive type
 * map by default, and the first day of the week.
 */
package com.e1c.g5.treesql.internal.lang.functions

import com.e1c.g5.datalayer.typemirrors.PrimitiveTypeMap
import com.e1c.g5.datalayer.typemirrors.spi.ITypeMirrorRegistry
import com.e1c.g5rt.types.IG5Type
import org.threeten.bp.DayOfWeek

interface IFunctionConstComputationDependencies {
    val typeMirrorRegistry: ITypeMirrorRegistry<IG5Type>
    val typeMap: PrimitiveTypeMap get() = typeMirrorRegistry.typeMap
    val beginOfWeek: DayOfWeek
}
