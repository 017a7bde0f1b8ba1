/*
 * Pairs a column's full type set with its per-slot essence lists, and construction rejects either
 * being empty.
 */
package com.e1c.g5.treesql.internal.lang.transformation.compound

import com.e1c.g5.datalayer.mapping.IDbFieldEssence
import com.e1c.g5.datalayer.typemirrors.TypeMirror

class ColumnSlicingInfo(
    val allTypes: Set<TypeMirror>,
    val essences: List<List<IDbFieldEssence>>
) {
    init {
        require(allTypes.any())
        require(essences.any())
    }
}
