/*
 * Represents one join of two FROM list items as a binary tree node. Either child may itself be a
 * join, and leafFromListSequence walks such trees recursively to reach the tables and subqueries.
 * swapRightJointToLeft rewrites a RIGHT join in place into the equivalent LEFT join.
 */
package com.e1c.g5.treesql.ast.statements

import com.e1c.g5.treesql.ast.DataProperty
import com.e1c.g5.treesql.ast.IQueryNodeDescription
import com.e1c.g5.treesql.ast.NodeProperty
import com.e1c.g5.treesql.ast.PredicatePropertyMetadata
import com.e1c.g5.treesql.ast.QueryNodeBase
import com.e1c.g5.treesql.ast.QueryNodeDescriptionBase
import com.e1c.g5.treesql.ast.expressions.IExpression
import com.e1c.g5.treesql.astprocessing.IQueryNodeVisitor

/** `left <type> JOIN right ON condition`. */
class JoinFromListItem private constructor() : QueryNodeBase(), IFromListItem {
    constructor(left: IFromListItem, right: IFromListItem, type: JoinType, condition: IExpression?) : this() {
        this.left = left
        this.right = right
        this.type = type
        this.condition = condition
    }

    var left: IFromListItem by Property.Left
    var right: IFromListItem by Property.Right
    var type: JoinType by Property.Type
    /**
     * Nullable: a join may have no ON condition.
     */
    var condition: IExpression? by Property.Condition

    /** Turns `a RIGHT JOIN b` into the same `b LEFT JOIN a`. */
    fun swapRightJointToLeft() {
        // Throws IllegalStateException for INNER, LEFT and FULL joins, so callers must test the
        // type first.
        check(type == JoinType.RIGHT)
        // The old left is kept in a local because the next line overwrites left. The condition is
        // left as it is, since swapping the sides does not change ON: a RIGHT JOIN b ON c becomes
        // b LEFT JOIN a ON c.
        val oldLeft = left
        left = right
        right = oldLeft
        type = JoinType.LEFT
    }

    override val description: IQueryNodeDescription
        get() = Description

    override fun <R, P> accept(visitor: IQueryNodeVisitor<R, P>, param: P): R = visitor.visitJoinFromListItem(this, param)

    object Property {
        val Left = NodeProperty<IFromListItem>("left")
        val Right = NodeProperty<IFromListItem>("right")
        val Type = DataProperty<JoinType>("type")
        val Condition = NodeProperty<IExpression?>("condition", PredicatePropertyMetadata())
    }

    /**
     * Lists the properties in text order (left, type, right, condition) rather than in declaration
     * order.
     */
    companion object Description : QueryNodeDescriptionBase(Property.Left, Property.Type, Property.Right, Property.Condition) {
        override fun createBlank(): JoinFromListItem = JoinFromListItem()
    }
}
