package com.e1c.g5.treesql.ast.misc

import com.e1c.g5.treesql.ast.IQueryNode

/** A typed [IDeepCopyable.deepCopyRaw]; null stays null. */
@Suppress("UNCHECKED_CAST")
fun <T : IQueryNode?> T.deepCopy(withSecondaryData: Boolean = false): T = this?.deepCopyRaw(withSecondaryData) as T

/** A copy without secondary data, checked to be of the same class as this node. */
fun <T : IQueryNode> T.deepCopyChecked(): T {
    // Secondary data is never copied here.
    val copy = deepCopyRaw(false)
    // A copy of another class fails here with IllegalStateException before the unchecked cast
    // below.
    check(copy.javaClass == javaClass) { "Copy of ${javaClass.simpleName} is ${copy.javaClass.simpleName}" }
    @Suppress("UNCHECKED_CAST")
    return copy as T
}

/** Marks this node (not its children) as made by the library; see [IResolvableNode.synthetic]. */
fun <T : IQueryNode> T.asSynthetic(): T = also { (it as? IResolvableNode)?.synthetic = true }
