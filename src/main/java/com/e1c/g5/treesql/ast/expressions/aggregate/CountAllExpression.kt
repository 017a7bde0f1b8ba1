/*
 * A COUNT(*) node. It has no operand and no own properties, so its description lists only the
 * shared typeDomain. Its nature is VALUE.
 */
package com.e1c.g5.treesql.ast.expressions.aggregate

import com.e1c.g5.treesql.ast.ExpressionNature
import com.e1c.g5.treesql.ast.expressions.ExpressionBase
import com.e1c.g5.treesql.ast.expressions.ExpressionDescriptionBase
import com.e1c.g5.treesql.ast.expressions.IExpressionDescription
import com.e1c.g5.treesql.astprocessing.IQueryNodeVisitor

/**
 * `COUNT(*)`.
 */
class CountAllExpression : ExpressionBase() {
    override val description: IExpressionDescription
        get() = Description

    override fun <R, P> accept(visitor: IQueryNodeVisitor<R, P>, param: P): R = visitor.visitCountAllExpression(this, param)

    companion object Description : ExpressionDescriptionBase(ExpressionNature.VALUE) {
        // Unlike the other expression kinds here, this class has a public no-argument constructor,
        // which createBlank also uses.
        override fun createBlank(): CountAllExpression = CountAllExpression()
    }
}
