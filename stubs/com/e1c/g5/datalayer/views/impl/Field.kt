// Stand-in for the platform's data layer: only the members this library calls.
package com.e1c.g5.datalayer.views.impl

import com.e1c.g5.datalayer.misc.ShortName
import com.e1c.g5.datalayer.types.TypeDomain
import com.e1c.g5.datalayer.views.IExpressionField
import com.e1c.g5.datalayer.views.IField
import com.e1c.g5.datalayer.views.IView

/**
 * A field of [view] made from [data]. Fields are equal when their data and their views are.
 */
open class Field(view: IView, data: FieldData) : IField {
    override val name: ShortName = data.name
    override val nameRu: ShortName = data.nameRu
    override val typeDomain: TypeDomain = data.typeDomain
    override val view: IView = view

    override fun toData(): FieldData = FieldData(name, nameRu, typeDomain)

    /**
     * Views compare their field data, not their fields, so comparing views here does not recurse.
     */
    override fun equals(other: Any?): Boolean =
        this === other || other != null && other.javaClass == javaClass &&
            (other as Field).let { name == it.name && nameRu == it.nameRu && typeDomain == it.typeDomain && view == it.view }

    override fun hashCode(): Int = name.hashCode() * 31 + typeDomain.hashCode()

    override fun toString(): String = "Field: $name"
}

open class ExpressionField(view: IView, data: ExpressionFieldData) : Field(view, data), IExpressionField {
    override val expressionText: String = data.expressionText

    override fun toData(): ExpressionFieldData = ExpressionFieldData(name, nameRu, typeDomain, expressionText)

    override fun equals(other: Any?): Boolean = super.equals(other) && expressionText == (other as ExpressionField).expressionText

    override fun hashCode(): Int = super.hashCode() * 31 + expressionText.hashCode()
}
