/*
 * A sign node with one child operand and a Sign value, PLUS or MINUS, kept as data; its nature is
 * VALUE.
 */
package com.e1c.g5.treesql.ast.expressions

import com.e1c.g5.datalayer.typemirrors.PrimitiveTypeNature
import com.e1c.g5.treesql.ast.DataProperty
import com.e1c.g5.treesql.ast.ExpressionNature
import com.e1c.g5.treesql.ast.NodeProperty
import com.e1c.g5.treesql.ast.ValuePropertyMetadata
import com.e1c.g5.treesql.astprocessing.IQueryNodeVisitor

enum class Sign { PLUS, MINUS }

/**
 * `+operand` or `-operand`, on numbers and durations.
 */
class UnarySignExpression private constructor() : ExpressionBase() {
    /**
     * For -x, the sign is MINUS and the operand is the node for x.
     */
    constructor(sign: Sign, operand: IExpression) : this() {
        this.sign = sign
        this.operand = operand
    }

    var sign: Sign by Property.Sign
    var operand: IExpression by Property.Operand

    override val description: IExpressionDescription
        get() = Description

    override fun <R, P> accept(visitor: IQueryNodeVisitor<R, P>, param: P): R = visitor.visitUnarySignExpression(this, param)

    object Property {
        val Sign = DataProperty<Sign>("sign")
        // The operand's metadata names three primitive natures, Decimal, Duration and Null: the
        // numbers and durations of the class comment, plus NULL.
        val Operand = NodeProperty<IExpression>(
            "operand",
            ValuePropertyMetadata(setOf(PrimitiveTypeNature.Decimal, PrimitiveTypeNature.Duration, PrimitiveTypeNature.Null))
        )
    }

    companion object Description : ExpressionDescriptionBase(ExpressionNature.VALUE, Property.Sign, Property.Operand) {
        override fun createBlank(): UnarySignExpression = UnarySignExpression()
    }
}
