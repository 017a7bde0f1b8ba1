// Stand-in for the platform's data layer: only the members this library calls.
package com.e1c.g5.datalayer.views.impl

import com.e1c.g5.datalayer.misc.LongName
import com.e1c.g5.datalayer.misc.ShortName
import com.e1c.g5.datalayer.views.ITempTableView

/**
 * A temp table of a query batch. [parameterValues] keeps the values of the parameters its
 * expression fields use, under the names given by getTempTableParameterName.
 */
open class TempTableView(
    override val name: LongName,
    fields: List<FieldData>,
    val parameterValues: Map<ShortName, Any?> = emptyMap(),
    allowUnknownType: Boolean = false,
) : ViewBase(fields, allowUnknownType), ITempTableView {
    override fun equals(other: Any?): Boolean =
        super.equals(other) && (other as TempTableView).let { name == it.name && parameterValues == it.parameterValues }

    override fun hashCode(): Int = super.hashCode() * 31 + name.hashCode()

    override fun toString(): String = "TempTableView: $name"
}
