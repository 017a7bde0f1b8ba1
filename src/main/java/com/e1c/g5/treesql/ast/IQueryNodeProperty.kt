package com.e1c.g5.treesql.ast

import kotlin.properties.ReadWriteProperty
import kotlin.reflect.KProperty

/**
 * A property of a kind of node. Properties are singletons compared by identity.
 */
interface IQueryNodeProperty {
    /**
     * Not a key by itself: two properties with one name are still distinct, since equality is by
     * identity.
     */
    val name: String
    val kind: PropertyKind

    /** What an expression held by this property must be; null for properties that hold no expression. */
    val expressionMetadata: ExpressionPropertyMetadata?

    /** The clause that the expressions under this property belong to; null to keep the enclosing one. */
    val expressionPlace: ExpressionPlace?

    /** The metadata of a property whose [expressionMetadata] is [DynamicPropertyMetadata], for the given owner. */
    fun getDynamicExpressionMetadata(owner: IQueryNode): ExpressionPropertyMetadata
}

/**
 * Plain implementation of [IQueryNodeProperty]. A [dynamicMetadata] function makes the metadata
 * [DynamicPropertyMetadata].
 */
open class QueryNodeProperty(
    override val name: String,
    override val kind: PropertyKind,
    expressionMetadata: ExpressionPropertyMetadata? = null,
    override val expressionPlace: ExpressionPlace? = null,
    private val dynamicMetadata: ((IQueryNode) -> ExpressionPropertyMetadata)? = null
) : IQueryNodeProperty {
    /**
     * A dynamicMetadata function wins over a given expressionMetadata, which is then ignored.
     * Callers must ask getDynamicExpressionMetadata instead.
     */
    override val expressionMetadata: ExpressionPropertyMetadata? =
        if (dynamicMetadata != null) DynamicPropertyMetadata else expressionMetadata

    /**
     * Fails for a property built without dynamicMetadata, even when it has static
     * expressionMetadata.
     */
    override fun getDynamicExpressionMetadata(owner: IQueryNode): ExpressionPropertyMetadata =
        checkNotNull(dynamicMetadata) { "Property $name has no dynamic metadata" }(owner)

    /**
     * The name is what node toString and the kind and seal error messages show.
     */
    override fun toString(): String = name
}

/** A child node; usable as the delegate of a node class property: `var left: IExpression by Property.Left`. */
class NodeProperty<T : IQueryNode?>(
    name: String,
    expressionMetadata: ExpressionPropertyMetadata? = null,
    expressionPlace: ExpressionPlace? = null,
    dynamicMetadata: ((IQueryNode) -> ExpressionPropertyMetadata)? = null
) : QueryNodeProperty(name, PropertyKind.Node, expressionMetadata, expressionPlace, dynamicMetadata),
    ReadWriteProperty<IQueryNode, T> {
    /**
     * The cast is unchecked, so a node never set reads as null even for a non-null T; it fails
     * only where it is used.
     */
    @Suppress("UNCHECKED_CAST")
    override fun getValue(thisRef: IQueryNode, property: KProperty<*>): T = thisRef.getValueNode(this) as T

    override fun setValue(thisRef: IQueryNode, property: KProperty<*>, value: T) = thisRef.setValueNode(this, value)
}

/** A list of child nodes; the delegate gives the node's live list, and assigning replaces its content. */
class NodesProperty<T : IQueryNode?>(
    name: String,
    expressionMetadata: ExpressionPropertyMetadata? = null,
    expressionPlace: ExpressionPlace? = null,
    dynamicMetadata: ((IQueryNode) -> ExpressionPropertyMetadata)? = null
) : QueryNodeProperty(name, PropertyKind.Nodes, expressionMetadata, expressionPlace, dynamicMetadata),
    ReadWriteProperty<IQueryNode, MutableList<T>> {
    /**
     * Every read gives the same live list, so changes made through it reach the node and its
     * parent links.
     */
    @Suppress("UNCHECKED_CAST")
    override fun getValue(thisRef: IQueryNode, property: KProperty<*>): MutableList<T> =
        thisRef.getValueNodes(this) as MutableList<T>

    /**
     * The given list is not stored: its content is copied into the live list. Assigning the node's
     * own list changes nothing.
     */
    override fun setValue(thisRef: IQueryNode, property: KProperty<*>, value: MutableList<T>) =
        thisRef.setValueNodes(this, value)
}

/** Plain data: compared by node equality and copied with the node (collections are copied shallowly). */
class DataProperty<T>(name: String) : QueryNodeProperty(name, PropertyKind.Data), ReadWriteProperty<IQueryNode, T> {
    /**
     * Data never set reads as null whatever T is, so a blank node reads null until it is filled.
     */
    @Suppress("UNCHECKED_CAST")
    override fun getValue(thisRef: IQueryNode, property: KProperty<*>): T = thisRef.getValueData(this) as T

    override fun setValue(thisRef: IQueryNode, property: KProperty<*>, value: T) = thisRef.setValueData(this, value)
}

/** Data derived from the tree, see [PropertyKind.SecondaryData]. */
class SecondaryDataProperty<T>(name: String) :
    QueryNodeProperty(name, PropertyKind.SecondaryData), ReadWriteProperty<IQueryNode, T> {
    /**
     * Unlike the other delegates, setting works on a sealed node.
     */
    @Suppress("UNCHECKED_CAST")
    override fun getValue(thisRef: IQueryNode, property: KProperty<*>): T = thisRef.getValueSecondaryData(this) as T

    override fun setValue(thisRef: IQueryNode, property: KProperty<*>, value: T) =
        thisRef.setValueSecondaryData(this, value)
}
