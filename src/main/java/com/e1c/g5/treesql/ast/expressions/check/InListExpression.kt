/*
 * A membership predicate node. The tested value is one child, the candidates are a list of
 * children, and not picks the negated form. Its nature is PREDICATE.
 */
package com.e1c.g5.treesql.ast.expressions.check

import com.e1c.g5.treesql.ast.DataProperty
import com.e1c.g5.treesql.ast.ExpressionNature
import com.e1c.g5.treesql.ast.NodeProperty
import com.e1c.g5.treesql.ast.NodesProperty
import com.e1c.g5.treesql.ast.expressions.ExpressionBase
import com.e1c.g5.treesql.ast.expressions.ExpressionDescriptionBase
import com.e1c.g5.treesql.ast.expressions.IExpression
import com.e1c.g5.treesql.ast.expressions.IExpressionDescription
import com.e1c.g5.treesql.ast.expressions.OPERAND_METADATA
import com.e1c.g5.treesql.astprocessing.IQueryNodeVisitor

/**
 * `check [NOT] IN (list)`.
 */
class InListExpression private constructor() : ExpressionBase() {
    /**
     * x NOT IN (1, 2) maps to check = x, list = [1, 2], not = true. not defaults to false, and an
     * empty list is not rejected here. The elements are added to the node's own list.
     */
    constructor(check: IExpression, list: List<IExpression>, not: Boolean = false) : this() {
        this.check = check
        this.list.addAll(list)
        this.not = not
    }

    var check: IExpression by Property.Check
    var list: MutableList<IExpression> by Property.List
    var not: Boolean by Property.Not

    override val description: IExpressionDescription
        get() = Description

    override fun <R, P> accept(visitor: IQueryNodeVisitor<R, P>, param: P): R = visitor.visitInListExpression(this, param)

    object Property {
        val Check = NodeProperty<IExpression>("check", OPERAND_METADATA)
        // Every list element gets OPERAND_METADATA, like the checked value.
        val List = NodesProperty<IExpression>("list", OPERAND_METADATA)
        val Not = DataProperty<Boolean>("not")
    }

    companion object Description : ExpressionDescriptionBase(ExpressionNature.PREDICATE, Property.Check, Property.List, Property.Not) {
        override fun createBlank(): InListExpression = InListExpression()
    }
}
