/*
 * A null-aware equality predicate node. Its two operands carry OPERAND_METADATA, and its not flag
 * picks between the two forms.
 */
package com.e1c.g5.treesql.ast.expressions

import com.e1c.g5.treesql.ast.DataProperty
import com.e1c.g5.treesql.ast.ExpressionNature
import com.e1c.g5.treesql.ast.NodeProperty
import com.e1c.g5.treesql.astprocessing.IQueryNodeVisitor

/**
 * `first IS [NOT] DISTINCT FROM second`: equality where NULL equals NULL; [not] gives the NOT form.
 */
class IsDistinctFromExpression private constructor() : ExpressionBase() {
    /**
     * not has no default: IsDistinctFromExpression(a, b, true) is a IS NOT DISTINCT FROM b, while
     * false gives a IS DISTINCT FROM b.
     */
    constructor(first: IExpression, second: IExpression, not: Boolean) : this() {
        this.first = first
        this.second = second
        this.not = not
    }

    var first: IExpression by Property.First
    var second: IExpression by Property.Second
    var not: Boolean by Property.Not

    override val description: IExpressionDescription
        get() = Description

    override fun <R, P> accept(visitor: IQueryNodeVisitor<R, P>, param: P): R = visitor.visitIsDistinctFromExpression(this, param)

    object Property {
        val First = NodeProperty<IExpression>("first", OPERAND_METADATA)
        val Second = NodeProperty<IExpression>("second", OPERAND_METADATA)
        val Not = DataProperty<Boolean>("not")
    }

    /**
     * Nature PREDICATE; the description lists first, second and not, then the shared typeDomain.
     */
    companion object Description : ExpressionDescriptionBase(ExpressionNature.PREDICATE, Property.First, Property.Second, Property.Not) {
        override fun createBlank(): IsDistinctFromExpression = IsDistinctFromExpression()
    }
}
