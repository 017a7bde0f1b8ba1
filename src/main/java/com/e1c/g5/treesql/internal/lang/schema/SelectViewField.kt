/*
 * Binds select-field data to a select view and records the position of its select item. The public
 * constructor reads the index from the data, while the private one receives it explicitly. toData
 * rebuilds the data from name, type domain and index, and equality and hashing add the index to
 * the base field comparison.
 */
package com.e1c.g5.treesql.internal.lang.schema

import com.e1c.g5.datalayer.views.impl.Field
import com.e1c.g5.datalayer.views.impl.FieldData

class SelectViewField private constructor(
    view: ISelectView,
    data: FieldData,
    override val selectItemIndex: Int
) : Field(view, data), ISelectViewField {

    /**
     * The cast holds because both constructors accept only an ISelectView.
     */
    override val view: ISelectView
        get() = super.view as ISelectView

    constructor(view: ISelectView, data: SelectViewFieldData) : this(view, data, data.selectItemIndex)

    override fun toData(): SelectViewFieldData {
        return SelectViewFieldData(name, typeDomain, selectItemIndex)
    }

    override fun equals(other: Any?): Boolean {
        if (this === other) return true
        if (javaClass != other?.javaClass) return false
        if (!super.equals(other)) return false

        other as SelectViewField

        if (selectItemIndex != other.selectItemIndex) return false

        return true
    }

    override fun hashCode(): Int {
        var result = super.hashCode()
        result = 31 * result + selectItemIndex
        return result
    }

    override fun toString(): String {
        return "SelectViewField: $name"
    }
}
