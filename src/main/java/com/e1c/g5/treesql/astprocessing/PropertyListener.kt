package com.e1c.g5.treesql.astprocessing

import com.e1c.g5.treesql.ast.FakeNode
import com.e1c.g5.treesql.ast.IQueryNode
import com.e1c.g5.treesql.ast.IQueryNodeProperty
import com.e1c.g5.treesql.ast.PropertyKind
import com.e1c.g5.treesql.ast.QueryNodeProperty

/**
 * Tracks the property that holds the node the walk is at, and its owner.
 */
class PropertyListener : IPropertyWalkListener {
    private val stack = ArrayList<PropertyAndOwner>()

    /** The innermost entered property, or [PropertyAndOwner.EMPTY] outside any. */
    val currentProperty: PropertyAndOwner
        get() = stack.lastOrNull() ?: PropertyAndOwner.EMPTY

    override fun onEnterProperty(propertyOwner: IQueryNode, property: IQueryNodeProperty) {
        // The level is the stack depth after the push. For example, it is 1 for the first property
        // entered and 2 for a property of a node held in it.
        stack.add(PropertyAndOwner(property, propertyOwner, stack.size + 1))
    }

    override fun onLeaveProperty(propertyOwner: IQueryNode, property: IQueryNodeProperty) {
        // Events must nest. An unbalanced leave throws IndexOutOfBoundsException on an empty
        // stack, or IllegalStateException on a mismatch.
        val left = stack.removeAt(stack.lastIndex)
        check(left.property === property && left.owner === propertyOwner)
    }

    /**
     * A property of a given owner node at a nesting [level] (1 for the properties of the start
     * node). Equal when property and owner are the same objects and the levels match.
     */
    class PropertyAndOwner(val property: IQueryNodeProperty, val owner: IQueryNode, val level: Int) {
        override fun equals(other: Any?): Boolean =
            other is PropertyAndOwner && property === other.property && owner === other.owner && level == other.level

        /**
         * Consistent with equals because equal entries share owner and level. Different properties
         * of one owner at one level collide.
         */
        override fun hashCode(): Int = System.identityHashCode(owner) * 31 + level

        override fun toString(): String = "$property of ${owner.javaClass.simpleName} at $level"

        companion object {
            /**
             * Level 0 keeps EMPTY unequal to any entry from the stack, whose levels start at 1.
             */
            val EMPTY = PropertyAndOwner(QueryNodeProperty("none", PropertyKind.Node), FakeNode, 0)
        }
    }
}
