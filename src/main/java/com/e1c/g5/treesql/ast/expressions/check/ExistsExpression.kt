/*
 * An existence predicate node whose only child is a SelectExpressionFragment holding the subquery;
 * its nature is PREDICATE.
 */
package com.e1c.g5.treesql.ast.expressions.check

import com.e1c.g5.treesql.ast.ExpressionNature
import com.e1c.g5.treesql.ast.NodeProperty
import com.e1c.g5.treesql.ast.ValuePropertyMetadata
import com.e1c.g5.treesql.ast.expressions.ExpressionBase
import com.e1c.g5.treesql.ast.expressions.ExpressionDescriptionBase
import com.e1c.g5.treesql.ast.expressions.IExpressionDescription
import com.e1c.g5.treesql.ast.expressions.related.SelectExpressionFragment
import com.e1c.g5.treesql.astprocessing.IQueryNodeVisitor

/**
 * `EXISTS (SELECT ...)`.
 */
class ExistsExpression private constructor() : ExpressionBase() {
    /**
     * The fragment becomes the select child. Unlike InListExpression and IsDistinctFromExpression,
     * this node has no NOT flag.
     */
    constructor(select: SelectExpressionFragment) : this() {
        this.select = select
    }

    var select: SelectExpressionFragment by Property.Select

    override val description: IExpressionDescription
        get() = Description

    override fun <R, P> accept(visitor: IQueryNodeVisitor<R, P>, param: P): R = visitor.visitExistsExpression(this, param)

    object Property {
        // The subquery gets default ValuePropertyMetadata rather than OPERAND_METADATA.
        val Select = NodeProperty<SelectExpressionFragment>("select", ValuePropertyMetadata())
    }

    companion object Description : ExpressionDescriptionBase(ExpressionNature.PREDICATE, Property.Select) {
        override fun createBlank(): ExistsExpression = ExistsExpression()
    }
}
