/*
 * Represents `check [NOT] IN (SELECT ...)` as a predicate node whose state is held by the property
 * objects in Property rather than by backing fields. The public constructor fills all three
 * properties. The Description companion declares the predicate nature and lists the same
 * properties, and createBlank makes an instance through the private constructor without assigning
 * any of them.
 */
package com.e1c.g5.treesql.ast.expressions.check

import com.e1c.g5.treesql.ast.DataProperty
import com.e1c.g5.treesql.ast.ExpressionNature
import com.e1c.g5.treesql.ast.NodeProperty
import com.e1c.g5.treesql.ast.ValuePropertyMetadata
import com.e1c.g5.treesql.ast.expressions.ExpressionBase
import com.e1c.g5.treesql.ast.expressions.ExpressionDescriptionBase
import com.e1c.g5.treesql.ast.expressions.IExpression
import com.e1c.g5.treesql.ast.expressions.IExpressionDescription
import com.e1c.g5.treesql.ast.expressions.OPERAND_METADATA
import com.e1c.g5.treesql.ast.expressions.related.SelectExpressionFragment
import com.e1c.g5.treesql.astprocessing.IQueryNodeVisitor

/**
 * `check [NOT] IN (SELECT ...)`; the subquery has one column.
 */
class InSelectExpression private constructor() : ExpressionBase() {
    /**
     * not defaults to false, so a plain IN needs only the tested expression and the subquery.
     */
    constructor(check: IExpression, select: SelectExpressionFragment, not: Boolean = false) : this() {
        this.check = check
        this.select = select
        this.not = not
    }

    var check: IExpression by Property.Check
    var select: SelectExpressionFragment by Property.Select
    var not: Boolean by Property.Not

    override val description: IExpressionDescription
        get() = Description

    override fun <R, P> accept(visitor: IQueryNodeVisitor<R, P>, param: P): R = visitor.visitInSelectExpression(this, param)

    object Property {
        val Check = NodeProperty<IExpression>("check", OPERAND_METADATA)
        // The subquery is stored as a child node with default ValuePropertyMetadata, not the
        // OPERAND_METADATA used for check.
        val Select = NodeProperty<SelectExpressionFragment>("select", ValuePropertyMetadata())
        val Not = DataProperty<Boolean>("not")
    }

    companion object Description : ExpressionDescriptionBase(ExpressionNature.PREDICATE, Property.Check, Property.Select, Property.Not) {
        override fun createBlank(): InSelectExpression = InSelectExpression()
    }
}
