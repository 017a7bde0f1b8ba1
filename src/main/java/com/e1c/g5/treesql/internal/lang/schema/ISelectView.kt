/*
 * Narrows the view contract to views built from a select statement, so that lookups and the field
 * list yield select view fields.
 */
package com.e1c.g5.treesql.internal.lang.schema

import com.e1c.g5.datalayer.misc.ShortName
import com.e1c.g5.datalayer.views.IView
import com.e1c.g5.treesql.ast.statements.SelectStatement

interface ISelectView: IView {

    override fun findField(name: ShortName): List<ISelectViewField>

    /**
     * This throws unless exactly one field matches, because single() rejects both no match and
     * duplicates.
     */
    override fun getField(name: ShortName): ISelectViewField
        = findField(name).single()

    val select: SelectStatement

    override val fields: List<ISelectViewField>
}
