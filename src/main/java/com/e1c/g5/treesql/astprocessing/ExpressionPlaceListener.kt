package com.e1c.g5.treesql.astprocessing

import com.e1c.g5.treesql.ast.ExpressionPlace
import com.e1c.g5.treesql.ast.IQueryNode
import com.e1c.g5.treesql.ast.IQueryNodeProperty

/**
 * Tracks the clause the walk is in, from [IQueryNodeProperty.expressionPlace]; properties without
 * a place keep the enclosing one, and outside any it is [ExpressionPlace.Other].
 */
class ExpressionPlaceListener : IPropertyWalkListener {
    private val stack = ArrayList<ExpressionPlace>()

    val currentExpressionPlace: ExpressionPlace
        get() = stack.lastOrNull() ?: ExpressionPlace.Other

    override fun onEnterProperty(propertyOwner: IQueryNode, property: IQueryNodeProperty) {
        // Only properties with a place are pushed.
        property.expressionPlace?.let(stack::add)
    }

    override fun onLeaveProperty(propertyOwner: IQueryNode, property: IQueryNodeProperty) {
        // Pops only when the enter pushed, so expressionPlace must give the same answer on leave
        // as on enter.
        if (property.expressionPlace != null) stack.removeAt(stack.lastIndex)
    }
}
