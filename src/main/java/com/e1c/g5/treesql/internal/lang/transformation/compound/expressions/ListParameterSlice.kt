/*
 * Records a domain parameter sliced to a list of slot essences; it always reports itself as not
 * derivative.
 */
package com.e1c.g5.treesql.internal.lang.transformation.compound.expressions

import com.e1c.g5.datalayer.mapping.SlotEssence
import com.e1c.g5.datalayer.misc.ShortName

data class ListParameterSlice(
    override val domainName: ShortName,
    val targets: List<SlotEssence>
) : ParameterSlice() {
    override val derivative: Boolean
        get() = false
}
