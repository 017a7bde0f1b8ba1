/*
 * Builds a view from select-field data and the select statement it came from, leaving storage and
 * lookup to ViewBase. The fields property and findField cast the base results to select view
 * fields. These casts rely on the base holding ISelectViewField instances.
 */
package com.e1c.g5.treesql.internal.lang.schema

import com.e1c.g5.datalayer.misc.ShortName
import com.e1c.g5.datalayer.views.impl.ViewBase
import com.e1c.g5.treesql.ast.statements.SelectStatement

open class SelectView(
    fields: List<SelectViewFieldData>,
    override val select: SelectStatement,
    allowUnknownType: Boolean
) : ViewBase(fields, allowUnknownType = allowUnknownType), ISelectView {

    @Suppress("UNCHECKED_CAST")
    override val fields: List<ISelectViewField>
        get() = super.fields as List<ISelectViewField>

    @Suppress("UNCHECKED_CAST")
    override fun findField(name: ShortName): List<ISelectViewField> {
        return super.findField(name) as List<ISelectViewField>
    }

    /**
     * Views are equal only when the base view state and the select statement both match. hashCode
     * combines the same two parts.
     */
    override fun equals(other: Any?): Boolean {
        if (this === other) return true
        if (javaClass != other?.javaClass) return false
        if (!super.equals(other)) return false

        other as SelectView

        if (select != other.select) return false

        return true
    }

    override fun hashCode(): Int {
        var result = super.hashCode()
        result = 31 * result + select.hashCode()
        return result
    }

    override fun toString(): String {
        return "SelectView: $select"
    }
}
