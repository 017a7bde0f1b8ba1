/*
 * A row-of-values node holding its components as an ordered list of child expressions. Its nature
 * is VALUE, and it has no properties besides components and the shared typeDomain.
 */
package com.e1c.g5.treesql.ast.expressions

import com.e1c.g5.treesql.ast.ExpressionNature
import com.e1c.g5.treesql.ast.NodesProperty
import com.e1c.g5.treesql.ast.ValuePropertyMetadata
import com.e1c.g5.treesql.astprocessing.IQueryNodeVisitor

/**
 * `(component, ...)`, a row of values compared or listed together.
 */
class TupleExpression private constructor() : ExpressionBase() {
    constructor(components: List<IExpression>) : this() {
        // Components keep the given order, so (a, b) and (b, a) are different tuples; an empty
        // list is not rejected here.
        this.components.addAll(components)
    }

    val components: MutableList<IExpression> by Property.Components

    override val description: IExpressionDescription
        get() = Description

    override fun <R, P> accept(visitor: IQueryNodeVisitor<R, P>, param: P): R = visitor.visitTupleExpression(this, param)

    object Property {
        val Components = NodesProperty<IExpression>("components", ValuePropertyMetadata())
    }

    companion object Description : ExpressionDescriptionBase(ExpressionNature.VALUE, Property.Components) {
        override fun createBlank(): TupleExpression = TupleExpression()
    }
}
