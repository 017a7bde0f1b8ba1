package com.e1c.g5.treesql.ast

import com.e1c.g5.datalayer.misc.TextPosition
import com.e1c.g5.treesql.ast.misc.IDeepCopyable
import com.e1c.g5.treesql.astprocessing.IQueryNodeVisitor

/**
 * A node of a query tree. What a node holds is declared once, as the [properties][IQueryNodeDescription.properties]
 * of its [description]; generic code (copy, walk, seal, equality) reads and writes the values
 * through them. A node that is not attached anywhere has [FakeNode] as [parent].
 */
interface IQueryNode : IDeepCopyable {
    val description: IQueryNodeDescription

    /** The node holding this one in one of its node properties, or [FakeNode] for a root. */
    var parent: IQueryNode

    var position: TextPosition?

    /** A sealed node refuses every change but that of its secondary data. */
    val isSealed: Boolean

    /**
     * Sealing has no reverse here; [sealDeep] seals a whole subtree.
     */
    fun seal()

    /**
     * In QueryNodeBase and FakeNode, each accessor fails when the property is of another kind.
     */
    fun getValueNode(property: IQueryNodeProperty): IQueryNode?

    fun setValueNode(property: IQueryNodeProperty, value: IQueryNode?)

    /** The live list of a [PropertyKind.Nodes] property; changing it keeps the parent links. */
    fun getValueNodes(property: IQueryNodeProperty): List<IQueryNode?>

    /**
     * Replaces the content of the live list; nodes dropped from it lose their parent.
     */
    fun setValueNodes(property: IQueryNodeProperty, values: List<IQueryNode?>)

    fun getValueData(property: IQueryNodeProperty): Any?

    fun setValueData(property: IQueryNodeProperty, value: Any?)

    fun getValueSecondaryData(property: IQueryNodeProperty): Any?

    fun setValueSecondaryData(property: IQueryNodeProperty, value: Any?)

    /**
     * Calls the visitor method for this node's own kind.
     */
    fun <R, P> accept(visitor: IQueryNodeVisitor<R, P>, param: P): R
}
