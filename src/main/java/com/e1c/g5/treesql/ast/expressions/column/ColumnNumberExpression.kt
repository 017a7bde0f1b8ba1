/*
 * Represents a reference to a select list column by position as a value node with one Int data
 * property and no child nodes.
 */
package com.e1c.g5.treesql.ast.expressions.column

import com.e1c.g5.treesql.ast.DataProperty
import com.e1c.g5.treesql.ast.ExpressionNature
import com.e1c.g5.treesql.ast.expressions.ExpressionBase
import com.e1c.g5.treesql.ast.expressions.ExpressionDescriptionBase
import com.e1c.g5.treesql.ast.expressions.IExpressionDescription
import com.e1c.g5.treesql.astprocessing.IQueryNodeVisitor

/**
 * A reference to a select list column by its 1-based [number], as in `ORDER BY 2`.
 */
class ColumnNumberExpression private constructor() : ExpressionBase() {
    /**
     * The number is stored as given, with no range check; for `ORDER BY 2` the value is 2, not the
     * 0-based index 1, and zero or negative values are accepted here.
     */
    constructor(number: Int) : this() {
        this.number = number
    }

    var number: Int by Property.Number

    override val description: IExpressionDescription
        get() = Description

    override fun <R, P> accept(visitor: IQueryNodeVisitor<R, P>, param: P): R = visitor.visitColumnNumberExpression(this, param)

    object Property {
        val Number = DataProperty<Int>("number")
    }

    companion object Description : ExpressionDescriptionBase(ExpressionNature.VALUE, Property.Number) {
        override fun createBlank(): ColumnNumberExpression = ColumnNumberExpression()
    }
}
