package com.e1c.g5.treesql.lang.execution.external

import com.e1c.g5.treesql.ast.IQueryNode

/**
 * Tells, for nodes of class [clazz], which children to follow when the sources a node uses are
 * collected.
 */
open class ConversionRule<T : IQueryNode>(val clazz: Class<T>, private val childrenGetter: (T) -> Sequence<IQueryNode>) {
    /** Whether the rule applies to [arg], a node of [clazz]. */
    open fun isApplicable(arg: Any): Boolean = true

    /**
     * clazz.cast throws ClassCastException for a node that is not of [clazz].
     */
    fun getChildren(node: IQueryNode): Sequence<IQueryNode> = childrenGetter(clazz.cast(node))
}
