/*
 * Represents `operand IS [NOT] NULL` as a predicate node. operand and not are stored through the
 * NodeProperty and DataProperty objects in Property, and Description lists them in that order with
 * the predicate nature.
 */
package com.e1c.g5.treesql.ast.expressions.check

import com.e1c.g5.treesql.ast.DataProperty
import com.e1c.g5.treesql.ast.ExpressionNature
import com.e1c.g5.treesql.ast.NodeProperty
import com.e1c.g5.treesql.ast.expressions.ExpressionBase
import com.e1c.g5.treesql.ast.expressions.ExpressionDescriptionBase
import com.e1c.g5.treesql.ast.expressions.IExpression
import com.e1c.g5.treesql.ast.expressions.IExpressionDescription
import com.e1c.g5.treesql.ast.expressions.OPERAND_METADATA
import com.e1c.g5.treesql.astprocessing.IQueryNodeVisitor

/**
 * `operand IS [NOT] NULL`.
 */
class IsNullExpression private constructor() : ExpressionBase() {
    /**
     * With not left at false the node means IS NULL; passing true turns it into IS NOT NULL.
     */
    constructor(operand: IExpression, not: Boolean = false) : this() {
        this.operand = operand
        this.not = not
    }

    var operand: IExpression by Property.Operand
    var not: Boolean by Property.Not

    override val description: IExpressionDescription
        get() = Description

    override fun <R, P> accept(visitor: IQueryNodeVisitor<R, P>, param: P): R = visitor.visitIsNullExpression(this, param)

    object Property {
        val Operand = NodeProperty<IExpression>("operand", OPERAND_METADATA)
        val Not = DataProperty<Boolean>("not")
    }

    companion object Description : ExpressionDescriptionBase(ExpressionNature.PREDICATE, Property.Operand, Property.Not) {
        /**
         * createBlank goes through the private constructor, so neither operand nor not is
         * assigned.
         */
        override fun createBlank(): IsNullExpression = IsNullExpression()
    }
}
