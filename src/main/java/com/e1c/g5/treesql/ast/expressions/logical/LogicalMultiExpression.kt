/*
 * Models an n-ary AND or OR over predicate operands as a single node holding an operator and a
 * list of operands. The node has no public constructor. It is built through the create helpers on
 * the Description companion, which start from a blank instance, then set the operator and add the
 * operands. The node's nature is PREDICATE, and its operands carry PredicatePropertyMetadata.
 */
package com.e1c.g5.treesql.ast.expressions.logical

import com.e1c.g5.treesql.ast.DataProperty
import com.e1c.g5.treesql.ast.ExpressionNature
import com.e1c.g5.treesql.ast.NodesProperty
import com.e1c.g5.treesql.ast.PredicatePropertyMetadata
import com.e1c.g5.treesql.ast.expressions.ExpressionBase
import com.e1c.g5.treesql.ast.expressions.ExpressionDescriptionBase
import com.e1c.g5.treesql.ast.expressions.IExpression
import com.e1c.g5.treesql.ast.expressions.IExpressionDescription
import com.e1c.g5.treesql.astprocessing.IQueryNodeVisitor

enum class LogicalOperator { AND, OR }

/**
 * `operand AND operand ...` or `operand OR operand ...`.
 */
class LogicalMultiExpression private constructor() : ExpressionBase() {
    var operator: LogicalOperator by Property.Operator
    val operands: MutableList<IExpression> by Property.Operands

    override val description: IExpressionDescription
        get() = Description

    override fun <R, P> accept(visitor: IQueryNodeVisitor<R, P>, param: P): R = visitor.visitLogicalMultiExpression(this, param)

    object Property {
        val Operator = DataProperty<LogicalOperator>("operator")
        val Operands = NodesProperty<IExpression>("operands", PredicatePropertyMetadata())
    }

    companion object Description : ExpressionDescriptionBase(ExpressionNature.PREDICATE, Property.Operator, Property.Operands) {
        override fun createBlank(): LogicalMultiExpression = LogicalMultiExpression()

        /**
         * The operator is set before the operands are added. An empty list is accepted and gives a
         * node with no operands.
         */
        fun create(operator: LogicalOperator, operands: List<IExpression>): LogicalMultiExpression =
            LogicalMultiExpression().also {
                it.operator = operator
                it.operands.addAll(operands)
            }

        /**
         * The vararg form wraps the array with asList and delegates, so create(AND, a, b) builds
         * the same node as create(AND, listOf(a, b)).
         */
        fun create(operator: LogicalOperator, vararg operands: IExpression): LogicalMultiExpression = create(operator, operands.asList())
    }
}
