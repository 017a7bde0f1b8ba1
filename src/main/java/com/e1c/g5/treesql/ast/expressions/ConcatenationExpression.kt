/*
 * A node that joins two values end to end. Both operands are child nodes with default
 * ValuePropertyMetadata, unlike comparison operands, and the node's nature is VALUE.
 */
package com.e1c.g5.treesql.ast.expressions

import com.e1c.g5.treesql.ast.ExpressionNature
import com.e1c.g5.treesql.ast.NodeProperty
import com.e1c.g5.treesql.ast.ValuePropertyMetadata
import com.e1c.g5.treesql.astprocessing.IQueryNodeVisitor

/**
 * `first + second` on strings or binary data.
 */
class ConcatenationExpression private constructor() : ExpressionBase() {
    /**
     * Order matters: first is the left part, so (a, b) builds a + b, not b + a.
     */
    constructor(first: IExpression, second: IExpression) : this() {
        this.first = first
        this.second = second
    }

    var first: IExpression by Property.First
    var second: IExpression by Property.Second

    override val description: IExpressionDescription
        get() = Description

    override fun <R, P> accept(visitor: IQueryNodeVisitor<R, P>, param: P): R = visitor.visitConcatenationExpression(this, param)

    object Property {
        val First = NodeProperty<IExpression>("first", ValuePropertyMetadata())
        val Second = NodeProperty<IExpression>("second", ValuePropertyMetadata())
    }

    companion object Description : ExpressionDescriptionBase(ExpressionNature.VALUE, Property.First, Property.Second) {
        override fun createBlank(): ConcatenationExpression = ConcatenationExpression()
    }
}
