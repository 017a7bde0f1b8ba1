// Stand-in for the platform's data layer: only the members this library calls.
package com.e1c.g5.datalayer.views.impl

import com.e1c.g5.datalayer.misc.ShortName
import com.e1c.g5.datalayer.types.TypeDomain
import com.e1c.g5.datalayer.views.IExpressionField
import com.e1c.g5.datalayer.views.IField
import com.e1c.g5.datalayer.views.IView

/**
 * What a field is apart from its view; [toField] makes the field of a given view.
 */
open class FieldData(val name: ShortName, val nameRu: ShortName, val typeDomain: TypeDomain) {
    open fun toField(view: IView): IField = Field(view, this)

    override fun equals(other: Any?): Boolean =
        this === other || other != null && other.javaClass == javaClass &&
            (other as FieldData).let { name == it.name && nameRu == it.nameRu && typeDomain == it.typeDomain }

    override fun hashCode(): Int = name.hashCode() * 31 + typeDomain.hashCode()

    override fun toString(): String = "$name: ${typeDomain.types}"
}

open class ExpressionFieldData(
    name: ShortName,
    nameRu: ShortName,
    typeDomain: TypeDomain,
    val expressionText: String,
) : FieldData(name, nameRu, typeDomain) {
    override fun toField(view: IView): IExpressionField = ExpressionField(view, this)

    override fun equals(other: Any?): Boolean = super.equals(other) && expressionText == (other as ExpressionFieldData).expressionText

    override fun hashCode(): Int = super.hashCode() * 31 + expressionText.hashCode()
}
