/*
 * Models a named query parameter together with a flag that tells parameters derived by the library
 * apart from those written by the user. Both values are plain data stored through DataProperty
 * delegates. The Description companion marks the node as a VALUE and creates blank instances, and
 * accept dispatches to visitParameterExpression.
 */
package com.e1c.g5.treesql.ast.expressions.value

import com.e1c.g5.datalayer.misc.ShortName
import com.e1c.g5.treesql.ast.DataProperty
import com.e1c.g5.treesql.ast.ExpressionNature
import com.e1c.g5.treesql.ast.expressions.ExpressionBase
import com.e1c.g5.treesql.ast.expressions.ExpressionDescriptionBase
import com.e1c.g5.treesql.ast.expressions.IExpressionDescription
import com.e1c.g5.treesql.astprocessing.IQueryNodeVisitor

/**
 * `&name`, a query parameter. A [derivative] parameter is made by the library and its value is
 * computed from other parameters.
 */
class ParameterExpression private constructor() : ExpressionBase() {
    /**
     * derivative defaults to false, so a parameter taken from source text needs only a name. Pass
     * true for one whose value is computed from other parameters.
     */
    constructor(name: ShortName, derivative: Boolean = false) : this() {
        this.name = name
        this.derivative = derivative
    }

    var name: ShortName by Property.Name
    var derivative: Boolean by Property.Derivative

    override val description: IExpressionDescription
        get() = Description

    override fun <R, P> accept(visitor: IQueryNodeVisitor<R, P>, param: P): R = visitor.visitParameterExpression(this, param)

    object Property {
        val Name = DataProperty<ShortName>("name")
        val Derivative = DataProperty<Boolean>("derivative")
    }

    companion object Description : ExpressionDescriptionBase(ExpressionNature.VALUE, Property.Name, Property.Derivative) {
        override fun createBlank(): ParameterExpression = ParameterExpression()
    }
}
