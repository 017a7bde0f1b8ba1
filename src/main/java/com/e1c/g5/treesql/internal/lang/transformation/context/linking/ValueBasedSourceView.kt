package com.e1c.g5.treesql.internal.lang.transformation.context.linking

import com.e1c.g5.datalayer.misc.LongName
import com.e1c.g5.datalayer.views.INamedView
import com.e1c.g5.datalayer.views.impl.ViewBase
import com.e1c.g5.treesql.customsource.ValueBasedSourceDescription

/**
 * The view of a value-based source `&name`: the fields of [description] and, when the collection
 * was given and could be read, its [rows] (base values, in the order of the fields).
 */
class ValueBasedSourceView(
    override val name: LongName,
    val description: ValueBasedSourceDescription,
    val rows: List<List<Any?>>?,
    allowUnknownType: Boolean,
) : ViewBase(description.fields, allowUnknownType), INamedView {
    /**
     * Shows the source by name only; the rows may be null and are left out.
     */
    override fun toString(): String = "ValueBasedSourceView: $name"
}
