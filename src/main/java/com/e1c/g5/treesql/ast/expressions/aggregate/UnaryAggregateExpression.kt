/*
 * An aggregate call over one operand, with the function chosen from five kinds plus a distinct
 * flag. The file also defines the isGroup test, which treats this node and CountAllExpression as
 * the aggregate kinds. isGroup looks only at the node it is called on: a + SUM(b) as a whole is
 * not a group, though its SUM(b) child is.
 */
package com.e1c.g5.treesql.ast.expressions.aggregate

import com.e1c.g5.treesql.ast.DataProperty
import com.e1c.g5.treesql.ast.ExpressionNature
import com.e1c.g5.treesql.ast.NodeProperty
import com.e1c.g5.treesql.ast.ValuePropertyMetadata
import com.e1c.g5.treesql.ast.expressions.ExpressionBase
import com.e1c.g5.treesql.ast.expressions.ExpressionDescriptionBase
import com.e1c.g5.treesql.ast.expressions.IExpression
import com.e1c.g5.treesql.ast.expressions.IExpressionDescription
import com.e1c.g5.treesql.astprocessing.IQueryNodeVisitor

enum class UnaryAggregateFunction { COUNT, SUM, AVG, MIN, MAX }

/**
 * `function([DISTINCT] operand)`.
 */
class UnaryAggregateExpression private constructor() : ExpressionBase() {
    /**
     * distinct defaults to false: (COUNT, x) is COUNT(x), and (COUNT, x, true) is COUNT(DISTINCT
     * x).
     */
    constructor(function: UnaryAggregateFunction, operand: IExpression, distinct: Boolean = false) : this() {
        this.function = function
        this.operand = operand
        this.distinct = distinct
    }

    var function: UnaryAggregateFunction by Property.Function
    var operand: IExpression by Property.Operand
    var distinct: Boolean by Property.Distinct

    override val description: IExpressionDescription
        get() = Description

    override fun <R, P> accept(visitor: IQueryNodeVisitor<R, P>, param: P): R = visitor.visitUnaryAggregateExpression(this, param)

    object Property {
        val Function = DataProperty<UnaryAggregateFunction>("function")
        val Operand = NodeProperty<IExpression>("operand", ValuePropertyMetadata())
        val Distinct = DataProperty<Boolean>("distinct")
    }

    /**
     * Nature VALUE; function, operand and distinct are listed before the shared typeDomain.
     */
    companion object Description : ExpressionDescriptionBase(ExpressionNature.VALUE, Property.Function, Property.Operand, Property.Distinct) {
        override fun createBlank(): UnaryAggregateExpression = UnaryAggregateExpression()
    }
}

/** True for an aggregate call, whose value is computed over a group of rows. */
fun IExpression.isGroup(): Boolean = this is UnaryAggregateExpression || this is CountAllExpression
