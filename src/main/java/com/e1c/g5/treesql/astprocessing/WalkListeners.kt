package com.e1c.g5.treesql.astprocessing

import com.e1c.g5.treesql.ast.IQueryNode
import com.e1c.g5.treesql.ast.IQueryNodeProperty

/**
 * Told by a [nodeIterator] when the walk enters and leaves a node: enter comes before the node is
 * returned, leave after the walk is done with it (and after its return on leave, if any).
 */
interface INodeWalkListener {
    /**
     * Both callbacks default to doing nothing, so a listener overrides only the events it needs.
     */
    fun onEnterNode(node: IQueryNode) = Unit

    fun onLeaveNode(node: IQueryNode) = Unit
}

/**
 * Also told when the walk enters and leaves a node or nodes property of [propertyOwner], around
 * the children held there.
 */
interface IPropertyWalkListener : INodeWalkListener {
    /**
     * Like the node callbacks, the property callbacks default to doing nothing.
     */
    fun onEnterProperty(propertyOwner: IQueryNode, property: IQueryNodeProperty) = Unit

    fun onLeaveProperty(propertyOwner: IQueryNode, property: IQueryNodeProperty) = Unit
}
