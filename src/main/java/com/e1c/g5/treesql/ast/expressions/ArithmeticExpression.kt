/*
 * Represents a binary arithmetic operation as a node with one data property and two child
 * expressions. The companion is its description for generic copy and walk, and it also offers
 * builders, including Int overloads that wrap the number in a constant node.
 */
package com.e1c.g5.treesql.ast.expressions

import com.e1c.g5.treesql.ast.DataProperty
import com.e1c.g5.treesql.ast.ExpressionNature
import com.e1c.g5.treesql.ast.NodeProperty
import com.e1c.g5.treesql.ast.ValuePropertyMetadata
import com.e1c.g5.treesql.ast.expressions.value.ConstantExpression
import com.e1c.g5.treesql.astprocessing.IQueryNodeVisitor

enum class ArithmeticOperation { ADDITION, SUBTRACTION, MULTIPLICATION, DIVISION, MODULO }

/**
 * `first operation second`.
 */
class ArithmeticExpression private constructor() : ExpressionBase() {
    /**
     * Assigning through the delegates attaches both operands, so each must be free or this fails.
     * The same expression may serve as both operands, since it is then attached to this node only
     * once.
     */
    constructor(operation: ArithmeticOperation, first: IExpression, second: IExpression) : this() {
        this.operation = operation
        this.first = first
        this.second = second
    }

    var operation: ArithmeticOperation by Property.Operation
    var first: IExpression by Property.First
    var second: IExpression by Property.Second

    override val description: IExpressionDescription
        get() = Description

    override fun <R, P> accept(visitor: IQueryNodeVisitor<R, P>, param: P): R = visitor.visitArithmeticExpression(this, param)

    /**
     * Both operands carry ValuePropertyMetadata with no type natures, so a value of any type is
     * accepted, and descriptor significance stays neutral.
     */
    object Property {
        val Operation = DataProperty<ArithmeticOperation>("operation")
        val First = NodeProperty<IExpression>("first", ValuePropertyMetadata())
        val Second = NodeProperty<IExpression>("second", ValuePropertyMetadata())
    }

    /** Builders; an Int operand becomes a number constant. */
    companion object Description : ExpressionDescriptionBase(ExpressionNature.VALUE, Property.Operation, Property.First, Property.Second) {
        /**
         * Deep copy fills this blank through the properties in the order operation, first, second.
         */
        override fun createBlank(): ArithmeticExpression = ArithmeticExpression()

        fun of(operation: ArithmeticOperation, first: IExpression, second: IExpression) = ArithmeticExpression(operation, first, second)

        fun add(first: IExpression, second: IExpression) = of(ArithmeticOperation.ADDITION, first, second)
        /**
         * For example, add(x, 2) builds ArithmeticExpression(ADDITION, x, number(2)), where
         * number(2) is made by ConstantExpression.Description.number.
         */
        fun add(first: IExpression, second: Int) = add(first, ConstantExpression.Description.number(second))
        fun subtract(first: IExpression, second: IExpression) = of(ArithmeticOperation.SUBTRACTION, first, second)
        fun subtract(first: IExpression, second: Int) = subtract(first, ConstantExpression.Description.number(second))
        fun multiply(first: IExpression, second: IExpression) = of(ArithmeticOperation.MULTIPLICATION, first, second)
        fun multiply(first: IExpression, second: Int) = multiply(first, ConstantExpression.Description.number(second))
        fun divide(first: IExpression, second: IExpression) = of(ArithmeticOperation.DIVISION, first, second)
        fun divide(first: IExpression, second: Int) = divide(first, ConstantExpression.Description.number(second))
        fun modulo(first: IExpression, second: IExpression) = of(ArithmeticOperation.MODULO, first, second)
        fun modulo(first: IExpression, second: Int) = modulo(first, ConstantExpression.Description.number(second))
    }
}
