package com.e1c.g5.treesql.ast

/**
 * What a property value is: one child node, a list of child nodes, plain data, or secondary data.
 * Secondary data is derived from the tree (types, links): it is left out of node equality, it may
 * change on a sealed node and it is copied only on request.
 */
sealed class PropertyKind {
    object Node : PropertyKind()
    object Nodes : PropertyKind()
    object Data : PropertyKind()
    /**
     * Ignored by equality and toString, writable on a sealed node, and copied only when
     * withSecondaryData is set.
     */
    object SecondaryData : PropertyKind()
}
