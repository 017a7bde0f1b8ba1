/*
 * Wraps a whole SelectStatement so that it can stand wherever a value expression is expected. The
 * single select property is held as a child node through a NodeProperty delegate. The Description
 * companion marks the node as a VALUE and makes blank instances, and accept dispatches to
 * visitSelectExpressionFragment.
 */
package com.e1c.g5.treesql.ast.expressions.related

import com.e1c.g5.treesql.ast.ExpressionNature
import com.e1c.g5.treesql.ast.NodeProperty
import com.e1c.g5.treesql.ast.expressions.ExpressionBase
import com.e1c.g5.treesql.ast.expressions.ExpressionDescriptionBase
import com.e1c.g5.treesql.ast.expressions.IExpressionDescription
import com.e1c.g5.treesql.ast.statements.SelectStatement
import com.e1c.g5.treesql.astprocessing.IQueryNodeVisitor

/**
 * A subquery inside an expression: `(SELECT ...)`, also the operand of EXISTS and IN.
 */
class SelectExpressionFragment private constructor() : ExpressionBase() {
    constructor(select: SelectStatement) : this() {
        this.select = select
    }

    var select: SelectStatement by Property.Select

    override val description: IExpressionDescription
        get() = Description

    override fun <R, P> accept(visitor: IQueryNodeVisitor<R, P>, param: P): R = visitor.visitSelectExpressionFragment(this, param)

    object Property {
        // Select is declared without metadata, unlike the operand properties of other expression
        // nodes.
        val Select = NodeProperty<SelectStatement>("select")
    }

    companion object Description : ExpressionDescriptionBase(ExpressionNature.VALUE, Property.Select) {
        override fun createBlank(): SelectExpressionFragment = SelectExpressionFragment()
    }
}
