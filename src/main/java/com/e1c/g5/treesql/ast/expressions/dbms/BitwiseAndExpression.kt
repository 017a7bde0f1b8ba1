/*
 * Represents the bitwise AND of two expressions as a value node with two child nodes, first and
 * second, both carrying default ValuePropertyMetadata. Description lists them in that order with
 * the value nature.
 */
package com.e1c.g5.treesql.ast.expressions.dbms

import com.e1c.g5.treesql.ast.ExpressionNature
import com.e1c.g5.treesql.ast.NodeProperty
import com.e1c.g5.treesql.ast.ValuePropertyMetadata
import com.e1c.g5.treesql.ast.expressions.ExpressionBase
import com.e1c.g5.treesql.ast.expressions.ExpressionDescriptionBase
import com.e1c.g5.treesql.ast.expressions.IExpression
import com.e1c.g5.treesql.ast.expressions.IExpressionDescription
import com.e1c.g5.treesql.astprocessing.IQueryNodeVisitor

/**
 * The bitwise AND of two integers.
 */
class BitwiseAndExpression private constructor() : ExpressionBase() {
    /**
     * The operands are stored in the order given and their types are not checked here; for
     * example, operands 12 and 10 yield 8 (binary 1100 AND 1010 is 1000).
     */
    constructor(first: IExpression, second: IExpression) : this() {
        this.first = first
        this.second = second
    }

    var first: IExpression by Property.First
    var second: IExpression by Property.Second

    override val description: IExpressionDescription
        get() = Description

    override fun <R, P> accept(visitor: IQueryNodeVisitor<R, P>, param: P): R = visitor.visitBitwiseAndExpression(this, param)

    object Property {
        val First = NodeProperty<IExpression>("first", ValuePropertyMetadata())
        val Second = NodeProperty<IExpression>("second", ValuePropertyMetadata())
    }

    companion object Description : ExpressionDescriptionBase(ExpressionNature.VALUE, Property.First, Property.Second) {
        override fun createBlank(): BitwiseAndExpression = BitwiseAndExpression()
    }
}
