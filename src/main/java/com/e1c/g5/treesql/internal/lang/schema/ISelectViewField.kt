/*
 * Describes a field of a select view that is tied to a select item position.
 */
package com.e1c.g5.treesql.internal.lang.schema

import com.e1c.g5.datalayer.views.IField

interface ISelectViewField: IField {

    override val view: ISelectView

    val selectItemIndex: Int

    override fun toData(): SelectViewFieldData
}
