/*
 * Models one ordering item that pairs an expression with an ascending or descending direction. It
 * is a plain query node rather than an expression, so its Description extends
 * QueryNodeDescriptionBase and has no ExpressionNature. Its properties live in the delegates of
 * Property, and accept dispatches to visitExpressionWithDirection.
 */
package com.e1c.g5.treesql.ast.expressions.related

import com.e1c.g5.treesql.ast.DataProperty
import com.e1c.g5.treesql.ast.IQueryNodeDescription
import com.e1c.g5.treesql.ast.NodeProperty
import com.e1c.g5.treesql.ast.QueryNodeBase
import com.e1c.g5.treesql.ast.QueryNodeDescriptionBase
import com.e1c.g5.treesql.ast.expressions.IExpression
import com.e1c.g5.treesql.ast.expressions.OPERAND_METADATA
import com.e1c.g5.treesql.astprocessing.IQueryNodeVisitor

/**
 * An ORDER BY item: `expression ASC|DESC`.
 */
class ExpressionWithDirection private constructor() : QueryNodeBase() {
    /**
     * direction defaults to ASC, so ExpressionWithDirection(e) and ExpressionWithDirection(e,
     * Direction.ASC) build equal items.
     */
    constructor(expression: IExpression, direction: Direction = Direction.ASC) : this() {
        this.expression = expression
        this.direction = direction
    }

    var expression: IExpression by Property.Expression
    var direction: Direction by Property.Direction

    override val description: IQueryNodeDescription
        get() = Description

    override fun <R, P> accept(visitor: IQueryNodeVisitor<R, P>, param: P): R = visitor.visitExpressionWithDirection(this, param)

    enum class Direction { ASC, DESC }

    object Property {
        /**
         * The expression uses the shared OPERAND_METADATA rather than its own metadata instance.
         */
        val Expression = NodeProperty<IExpression>("expression", OPERAND_METADATA)
        val Direction = DataProperty<Direction>("direction")
    }

    companion object Description : QueryNodeDescriptionBase(Property.Expression, Property.Direction) {
        override fun createBlank(): ExpressionWithDirection = ExpressionWithDirection()
    }
}
