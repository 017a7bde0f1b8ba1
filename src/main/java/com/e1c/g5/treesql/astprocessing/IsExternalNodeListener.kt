package com.e1c.g5.treesql.astprocessing

import com.e1c.g5.treesql.ast.FakeNode
import com.e1c.g5.treesql.ast.IQueryNode
import com.e1c.g5.treesql.ast.IQueryNodeProperty
import com.e1c.g5.treesql.ast.expressions.dbms.synthetic.ExternalExpression
import com.e1c.g5.treesql.ast.statements.SelectStatement
import com.e1c.g5.treesql.ast.statements.UnionPart

/**
 * Tracks whether the walk is inside the external part of an [ExternalExpression] or of a union part
 * run on an external connection: the children of one going to an external connection are external,
 * those of one coming back to main are not. A select inside an external part opens a region of its
 * own with the same connection. The state applies to the children of such nodes, not to the nodes
 * themselves; it starts from the ancestors of the start node.
 */
class IsExternalNodeListener(startNode: IQueryNode) : IPropertyWalkListener {
    /**
     * isExternal defaults to whether a connection is set, so an ExternalExpression coming back to
     * main still opens a region, one that marks its children as not external. Union parts and
     * selects pass true themselves.
     */
    private class Region(val node: IQueryNode, val externalId: Int?, val isExternal: Boolean = externalId != null)

    private val regions = ArrayList<Region>()

    init {
        /**
         * Ancestors are pushed outermost first, as the walk would have pushed them. This order
         * matters because regionOf for a SelectStatement reads isNodeExternal from the regions
         * already pushed. The start node itself is not included; the walk pushes its region when
         * entering its properties.
         */
        generateSequence(startNode.parent) { it.parent }
            .takeWhile { it !== FakeNode }
            .toList()
            .asReversed()
            .forEach { regionOf(it)?.let(regions::add) }
    }

    /** The node that opened the current region, or null outside any. */
    val currentExternalNode: IQueryNode?
        get() = regions.lastOrNull()?.node

    /** The external connection of the current region, or null on the main connection or in a union part. */
    val currentExternalId: Int?
        get() = regions.lastOrNull()?.externalId

    /**
     * False on an empty stack, so a walk with no external ancestor starts on main.
     */
    val isNodeExternal: Boolean
        get() = regions.lastOrNull()?.isExternal == true

    override fun onEnterProperty(propertyOwner: IQueryNode, property: IQueryNodeProperty) {
        // A region is pushed on entering each property of its owner and popped on leaving it. A
        // node with several child properties therefore opens and closes its region once per
        // property.
        regionOf(propertyOwner)?.let(regions::add)
    }

    override fun onLeaveProperty(propertyOwner: IQueryNode, property: IQueryNodeProperty) {
        // Pops only when the top region belongs to this owner, compared by identity. Properties of
        // owners that opened no region leave the stack alone. Regions taken from the ancestors are
        // never popped, since the walk never leaves their properties.
        if (regions.lastOrNull()?.node === propertyOwner) regions.removeAt(regions.lastIndex)
    }

    private fun regionOf(node: IQueryNode): Region? = when {
        // Always opens a region, external or not, so an inner return to main hides any outer
        // external region from the children.
        node is ExternalExpression -> Region(node, if (node.externalToMain) node.id else null)
        // A union part run on a connection as a whole; the tree keeps its name, not its connection.
        node is UnionPart && node.externalName != null -> Region(node, null, true)
        // Read before this select's region is pushed, so it reflects the enclosing region. A
        // select on main opens no region. Inside a union part the connection is inherited as null,
        // but isExternal stays true.
        node is SelectStatement && isNodeExternal -> Region(node, currentExternalId, true)
        else -> null
    }
}
