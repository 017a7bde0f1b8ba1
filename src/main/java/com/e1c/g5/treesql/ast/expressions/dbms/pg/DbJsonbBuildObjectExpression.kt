/*
 * Represents building a JSONB value from a list of child expressions as a value node whose only
 * property is the NodesProperty values.
 */
package com.e1c.g5.treesql.ast.expressions.dbms.pg

import com.e1c.g5.treesql.ast.ExpressionNature
import com.e1c.g5.treesql.ast.NodesProperty
import com.e1c.g5.treesql.ast.ValuePropertyMetadata
import com.e1c.g5.treesql.ast.expressions.ExpressionBase
import com.e1c.g5.treesql.ast.expressions.ExpressionDescriptionBase
import com.e1c.g5.treesql.ast.expressions.IExpression
import com.e1c.g5.treesql.ast.expressions.IExpressionDescription
import com.e1c.g5.treesql.astprocessing.IQueryNodeVisitor

/**
 * A JSONB value built of [values], read back by [DbGetJsonbObjectElementExpression].
 */
class DbJsonbBuildObjectExpression private constructor() : ExpressionBase() {
    /**
     * The given expressions are appended to the property's list in order; the caller's list itself
     * is not kept.
     */
    constructor(values: List<IExpression>) : this() {
        this.values.addAll(values)
    }

    /**
     * A val list edited in place. It has default ValuePropertyMetadata, like
     * DbGetJsonbObjectElementExpression's jsonbObject, which reads elements back from such a
     * value.
     */
    val values: MutableList<IExpression> by Property.Values

    override val description: IExpressionDescription
        get() = Description

    override fun <R, P> accept(visitor: IQueryNodeVisitor<R, P>, param: P): R = visitor.visitDbJsonbBuildObjectExpression(this, param)

    object Property {
        val Values = NodesProperty<IExpression>("values", ValuePropertyMetadata())
    }

    companion object Description : ExpressionDescriptionBase(ExpressionNature.VALUE, Property.Values) {
        override fun createBlank(): DbJsonbBuildObjectExpression = DbJsonbBuildObjectExpression()
    }
}
