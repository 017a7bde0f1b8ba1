/*
 * Field data that keeps a select item index, passes its name twice to FieldData, and turns into a
 * SelectViewField.
 */
package com.e1c.g5.treesql.internal.lang.schema

import com.e1c.g5.datalayer.misc.ShortName
import com.e1c.g5.datalayer.types.TypeDomain
import com.e1c.g5.datalayer.views.IView
import com.e1c.g5.datalayer.views.impl.FieldData

class SelectViewFieldData(
        name: ShortName,
        typeDomain: TypeDomain,
        val selectItemIndex: Int
) : FieldData(name, name, typeDomain) {
    override fun toField(view: IView): ISelectViewField {
        // Throws ClassCastException unless view is an ISelectView.
        return SelectViewField(view as ISelectView, this)
    }
}
