package com.e1c.g5.treesql.astprocessing

import com.e1c.g5.treesql.ast.IQueryNode
import com.e1c.g5.treesql.ast.IQueryNodeProperty
import com.e1c.g5.treesql.ast.PropertyKind

/**
 * A depth-first walk over a query tree that may be changed while it runs.
 */
interface IQueryNodeIterator : Iterator<IQueryNode> {
    /** Whether the node last returned was returned on leaving it, after its children. */
    val previousEmittedOnLeave: Boolean

    /**
     * Puts [node] in the place of the node last returned, in its parent. The listeners leave the
     * old node and enter the new one; when it was returned on entering, the walk goes on into the
     * children of [node] (unless the iterator was made without nestedQueries).
     */
    fun replace(node: IQueryNode)

    /** Skips the children of the node last returned. */
    fun prune()
}

/**
 * Walks this node and every node under it, children in property order.
 *
 * @param nestedQueries whether the walk goes into a node put in by [IQueryNodeIterator.replace]
 * @param reverse whether a node is returned on leaving it, after its children
 * @param direct whether a node is returned on entering it, before its children
 * @param usageWalkListeners, propertyWalkListeners, listeners are all told of the walk; each gets
 *   the property events if it is an [IPropertyWalkListener]
 * @param excludeSource whether this node itself is left out of the returned nodes
 */
fun IQueryNode.nodeIterator(
    nestedQueries: Boolean = true,
    reverse: Boolean = false,
    direct: Boolean = !reverse,
    usageWalkListeners: List<INodeWalkListener>? = null,
    propertyWalkListeners: List<IPropertyWalkListener>? = null,
    excludeSource: Boolean = false,
    listeners: List<INodeWalkListener> = emptyList()
): IQueryNodeIterator = QueryNodeIterator(
    this, nestedQueries, reverse, direct, excludeSource,
    usageWalkListeners.orEmpty() + propertyWalkListeners.orEmpty() + listeners
)

private class QueryNodeIterator(
    startNode: IQueryNode,
    private val nestedQueries: Boolean,
    private val reverse: Boolean,
    private val direct: Boolean,
    private val excludeSource: Boolean,
    private val listeners: List<INodeWalkListener>
) : IQueryNodeIterator {
    // NEW: not entered yet. CHILDREN: entered, walking its children. LEAVE: children done, may
    // still be returned on leave. DONE: listeners leave it and the frame is popped.
    private enum class State { NEW, CHILDREN, LEAVE, DONE }

    /** A node on the walk path, the parent node and property holding it and its index there. */
    private class Frame(var node: IQueryNode, val owner: IQueryNode?, val property: IQueryNodeProperty?, val index: Int) {
        /**
         * Index into description.properties of the property being walked.
         */
        var state = State.NEW
        var propertyIndex = 0
        /**
         * Index of the next child in the current property, so the child just taken is at
         * childIndex - 1.
         */
        var childIndex = 0
        /**
         * True between onEnterProperty and onLeaveProperty of the property at propertyIndex. Once
         * it is set, prune no longer has an effect.
         */
        var propertyEntered = false
    }

    private val propertyListeners = listeners.filterIsInstance<IPropertyWalkListener>()
    // The start frame has no owner or property; its index of -1 is never read.
    private val path = arrayListOf(Frame(startNode, null, null, -1))
    // The frame found by hasNext but not yet returned, so repeated hasNext calls do not advance
    // twice.
    private var pending: Frame? = null
    private var current: Frame? = null

    override var previousEmittedOnLeave: Boolean = false
        private set

    override fun hasNext(): Boolean {
        // Advancing fires listener events for the nodes passed. prune and replace must therefore
        // come before the next hasNext: after it, the walk may already be inside the node's
        // children.
        if (pending == null && path.isNotEmpty()) pending = advance()
        return pending != null
    }

    override fun next(): IQueryNode {
        if (!hasNext()) throw NoSuchElementException()
        val frame = pending!!
        pending = null
        current = frame
        // A frame returned on entering already has state CHILDREN. One returned on leaving has
        // state DONE.
        previousEmittedOnLeave = frame.state != State.CHILDREN
        return frame.node
    }

    override fun prune() {
        val frame = checkNotNull(current) { "No node returned yet" }
        // Only a node returned on entering, with no property entered yet, has children left to
        // skip. The node is still left, and is returned on leave when reverse is set.
        if (frame.state == State.CHILDREN && !frame.propertyEntered) frame.state = State.LEAVE
    }

    override fun replace(node: IQueryNode) {
        val frame = checkNotNull(current) { "No node returned yet" }
        val old = frame.node
        // Replacing a node with itself fires no listener events.
        if (old === node) return
        val property = checkNotNull(frame.property) { "The start node can not be replaced" }
        val owner = frame.owner!!
        if (property.kind == PropertyKind.Node) {
            // The slot must still hold the old node. Otherwise this throws IllegalStateException.
            check(owner.getValueNode(property) === old)
            owner.setValueNode(property, node)
        } else {
            @Suppress("UNCHECKED_CAST")
            val list = owner.getValueNodes(property) as MutableList<IQueryNode?>
            // The list may have shifted since the child was taken, so a miss at the saved index
            // falls back to a search by identity.
            val index = if (list.getOrNull(frame.index) === old) frame.index else list.indexOfFirst { it === old }
            check(index >= 0)
            list[index] = node
        }
        // Leave the old node before entering the new one. A node replaced on leaving is entered
        // here and left again when its frame reaches DONE, so the events stay balanced.
        listeners.forEach { it.onLeaveNode(old) }
        frame.node = node
        listeners.forEach { it.onEnterNode(node) }
        // The new node's children are walked from its first property because the frame is still in
        // CHILDREN with propertyIndex 0. Pruning here stops that.
        if (!nestedQueries) prune()
    }

    /** Moves the walk on to the next node to return, or returns null at the end. */
    private fun advance(): Frame? {
        while (path.isNotEmpty()) {
            val frame = path.last()
            val node = frame.node
            // Every node but the start one is returned. The start node is returned unless
            // excludeSource is set.
            val emit = path.size > 1 || !excludeSource
            when (frame.state) {
                State.NEW -> {
                    // onEnterNode fires before the node is returned. The state is moved on first,
                    // so the next call goes on to the children.
                    listeners.forEach { it.onEnterNode(node) }
                    frame.state = State.CHILDREN
                    if (direct && emit) return frame
                }
                State.CHILDREN -> {
                    val child = nextChild(frame)
                    if (child != null) {
                        // nextChild leaves propertyIndex on the property that held the child, so
                        // this is the child's property.
                        path.add(Frame(child, node, node.description.properties[frame.propertyIndex], frame.childIndex - 1))
                    } else {
                        frame.state = State.LEAVE
                    }
                }
                State.LEAVE -> {
                    frame.state = State.DONE
                    if (reverse && emit) return frame
                }
                State.DONE -> {
                    // Leave events come after the node's children have been left and after any
                    // return on leave.
                    listeners.forEach { it.onLeaveNode(node) }
                    path.removeAt(path.lastIndex)
                }
            }
        }
        return null
    }

    /** The next child of the frame's node, entering and leaving properties on the way; null when none is left. */
    private fun nextChild(frame: Frame): IQueryNode? {
        val node = frame.node
        val properties = node.description.properties
        while (frame.propertyIndex < properties.size) {
            val property = properties[frame.propertyIndex]
            // Only Node and Nodes properties hold children. Other kinds are skipped without
            // property events.
            if (property.kind == PropertyKind.Node || property.kind == PropertyKind.Nodes) {
                // When resuming inside a property after a child's subtree, childIndex is kept.
                if (!frame.propertyEntered) {
                    frame.propertyEntered = true
                    frame.childIndex = 0
                    propertyListeners.forEach { it.onEnterProperty(node, property) }
                }
                while (true) {
                    // Re-read on every step, so edits made during the walk are seen. A Node
                    // property becomes a list of one that may hold null.
                    val children = if (property.kind == PropertyKind.Node) listOf(node.getValueNode(property))
                    else node.getValueNodes(property)
                    if (frame.childIndex >= children.size) break
                    val child = children[frame.childIndex++]
                    // Null entries are skipped.
                    if (child != null) return child
                }
                // The property is left only after its last child's subtree is done. A property
                // with no non-null child still gets an enter and leave pair.
                frame.propertyEntered = false
                propertyListeners.forEach { it.onLeaveProperty(node, property) }
            }
            frame.propertyIndex++
        }
        return null
    }
}
