/*
 * Serves as the shared parent that marks a node as a root, and is its own description. Any read or
 * write of a property throws IllegalArgumentException, and setting the parent or position throws
 * UnsupportedOperationException. Only reading the parent, position and sealed state, sealing,
 * copying and toString work.
 */
package com.e1c.g5.treesql.ast

import com.e1c.g5.datalayer.misc.TextPosition
import com.e1c.g5.treesql.astprocessing.IQueryNodeVisitor

/**
 * The parent of every root: a node is detached when its parent is FakeNode. It has no properties,
 * no position and is its own parent.
 */
object FakeNode : IQueryNode, IQueryNodeDescription {
    override val description: IQueryNodeDescription
        get() = this

    override val properties: List<IQueryNodeProperty>
        get() = emptyList()

    override fun createBlank(): IQueryNode = this

    /**
     * Returning itself lets upward walks such as getEnclosing stop on FakeNode; assigning any
     * parent throws.
     */
    override var parent: IQueryNode
        get() = this
        set(value) = throw UnsupportedOperationException("FakeNode has no parent")

    override var position: TextPosition?
        get() = null
        set(value) = throw UnsupportedOperationException("FakeNode has no position")

    override val isSealed: Boolean
        get() = true

    override fun seal() = Unit

    override fun getValueNode(property: IQueryNodeProperty): IQueryNode? = noProperty(property)

    override fun setValueNode(property: IQueryNodeProperty, value: IQueryNode?) = noProperty(property)

    override fun getValueNodes(property: IQueryNodeProperty): List<IQueryNode?> = noProperty(property)

    override fun setValueNodes(property: IQueryNodeProperty, values: List<IQueryNode?>) = noProperty(property)

    override fun getValueData(property: IQueryNodeProperty): Any? = noProperty(property)

    override fun setValueData(property: IQueryNodeProperty, value: Any?) = noProperty(property)

    override fun getValueSecondaryData(property: IQueryNodeProperty): Any? = noProperty(property)

    override fun setValueSecondaryData(property: IQueryNodeProperty, value: Any?) = noProperty(property)

    /**
     * Copying gives back the singleton itself, so the root marker stays one object compared by
     * identity.
     */
    override fun deepCopyRaw(withSecondaryData: Boolean): IQueryNode = this

    /**
     * Visitors never see FakeNode, because it is a parent and never a child, and tree walks only
     * go through children.
     */
    override fun <R, P> accept(visitor: IQueryNodeVisitor<R, P>, param: P): R =
        throw UnsupportedOperationException("FakeNode is not visited")

    override fun toString(): String = "FakeNode"

    /**
     * Returning Nothing lets this one helper stand in for every accessor, whatever type that
     * accessor declares.
     */
    private fun noProperty(property: IQueryNodeProperty): Nothing =
        throw IllegalArgumentException("FakeNode has no property $property")
}
