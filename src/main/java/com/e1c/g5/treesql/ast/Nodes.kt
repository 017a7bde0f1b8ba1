package com.e1c.g5.treesql.ast

import com.e1c.g5.datalayer.misc.TextPosition
import com.e1c.g5.treesql.astprocessing.IsExternalNodeListener
import com.e1c.g5.treesql.astprocessing.nodeIterator

/** The child nodes of this node, property by property, without nulls. */
val IQueryNode.children: Sequence<IQueryNode>
    get() = description.properties.asSequence().flatMap { property ->
        when (property.kind) {
            PropertyKind.Node -> sequenceOf(getValueNode(property))
            PropertyKind.Nodes -> getValueNodes(property).asSequence()
            else -> emptySequence()
        }
    }.filterNotNull()

/**
 * This node and all nodes under it, parents before children. It has no listeners and no
 * replacement; children are read when their parent is reached, so changes made to nodes not yet
 * reached are seen.
 */
fun IQueryNode.lightNodeIterator(): Iterator<IQueryNode> = iterator {
    val stack = ArrayList<IQueryNode>()
    stack.add(this@lightNodeIterator)
    while (stack.isNotEmpty()) {
        val node = stack.removeAt(stack.lastIndex)
        yield(node)
        // Children are pushed in reverse so the first child is popped first. Example: children [a,
        // b] give node, a, a's subtree, then b. They are read only when their parent is popped.
        stack.addAll(node.children.toList().asReversed())
    }
}


/**
 * Each iteration starts a fresh walk from this node.
 */
fun IQueryNode.nodeSequence(): Sequence<IQueryNode> = Sequence { lightNodeIterator() }

/** The nodes of [startNode] that are not inside the external part of an external expression. */
fun nonExternalNodeSequence(startNode: IQueryNode): Sequence<IQueryNode> = sequence {
    // The listener learns of each step only through this iterator, so it must be registered on it
    // and read inside the loop.
    val listener = IsExternalNodeListener(startNode)
    val iterator = startNode.nodeIterator(listeners = listOf(listener))
    for (node in iterator) {
        if (!listener.isNodeExternal) yield(node)
    }
}

/** The nearest ancestor of type [T]; fails when there is none. */
inline fun <reified T : IQueryNode> IQueryNode.getEnclosing(): T {
    var current = parent
    // The search starts at the parent, so this node itself is never returned. Stopping at FakeNode
    // by identity avoids looping on its own parent.
    while (current !== FakeNode) {
        if (current is T) return current
        current = current.parent
    }
    throw IllegalStateException("No enclosing ${T::class.java.simpleName} for ${javaClass.simpleName}")
}

/** Seals this node and all nodes under it. */
fun <T : IQueryNode> T.sealDeep(): T = also { node -> node.nodeSequence().forEach { it.seal() } }

/**
 * Fails on a sealed node.
 */
fun <T : IQueryNode> T.withPosition(position: TextPosition?): T = also { it.position = position }

/**
 * Makes this node a root (its parent becomes [FakeNode]) so that it can be put elsewhere. The
 * former parent is not changed: the caller puts something else in its place.
 */
fun <T : IQueryNode> T.withoutParent(): T = also { if (it.parent !== FakeNode) it.parent = FakeNode }
