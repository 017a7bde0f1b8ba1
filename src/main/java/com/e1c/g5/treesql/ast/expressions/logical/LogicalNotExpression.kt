/*
 * Models the negation of a single predicate as a PREDICATE node with one operand. The operand is
 * stored through the delegate in Property and listed by the Description companion, which also
 * creates blank instances. accept dispatches to visitLogicalNotExpression.
 */
package com.e1c.g5.treesql.ast.expressions.logical

import com.e1c.g5.treesql.ast.ExpressionNature
import com.e1c.g5.treesql.ast.NodeProperty
import com.e1c.g5.treesql.ast.PredicatePropertyMetadata
import com.e1c.g5.treesql.ast.expressions.ExpressionBase
import com.e1c.g5.treesql.ast.expressions.ExpressionDescriptionBase
import com.e1c.g5.treesql.ast.expressions.IExpression
import com.e1c.g5.treesql.ast.expressions.IExpressionDescription
import com.e1c.g5.treesql.astprocessing.IQueryNodeVisitor

/**
 * `NOT operand`.
 */
class LogicalNotExpression private constructor() : ExpressionBase() {
    constructor(operand: IExpression) : this() {
        this.operand = operand
    }

    var operand: IExpression by Property.Operand

    override val description: IExpressionDescription
        get() = Description

    override fun <R, P> accept(visitor: IQueryNodeVisitor<R, P>, param: P): R = visitor.visitLogicalNotExpression(this, param)

    object Property {
        // Unlike the operands of LogicalMultiExpression, this operand's metadata is built with
        // nullDistinction = true.
        val Operand = NodeProperty<IExpression>("operand", PredicatePropertyMetadata(nullDistinction = true))
    }

    companion object Description : ExpressionDescriptionBase(ExpressionNature.PREDICATE, Property.Operand) {
        override fun createBlank(): LogicalNotExpression = LogicalNotExpression()
    }
}
