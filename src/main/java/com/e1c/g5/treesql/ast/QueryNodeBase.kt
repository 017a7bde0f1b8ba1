/*
 * Keeps each node's property values in one map and keeps parent links right as child nodes are
 * stored, replaced or removed, whether through a single-node property or through a NodeList.
 * Sealing blocks changes to parent, position, nodes and data, but not to secondary data. Copy,
 * equality, hash and text all go through description.properties in order, so a node class supplies
 * only delegates, a description and accept.
 */
package com.e1c.g5.treesql.ast

import com.e1c.g5.datalayer.misc.TextPosition

/**
 * Base of every node class. Property values live in a property-to-value map; node values get
 * their parent set when stored and reset to [FakeNode] when dropped. Copy, equality and text form
 * work through [description]. A node class only declares its properties (see [NodeProperty] and
 * the other delegates), its description and [accept].
 */
abstract class QueryNodeBase : IQueryNode {
    /**
     * Keyed by the property singletons; a Nodes property gets its list on first access, and other
     * properties read null until set.
     */
    private val values = HashMap<IQueryNodeProperty, Any?>(4)

    /**
     * Setting the parent of a sealed node fails, so a sealed child can be neither attached to a
     * new owner nor freed.
     */
    override var parent: IQueryNode = FakeNode
        set(value) {
            checkNotSealed()
            field = value
        }

    override var position: TextPosition? = null
        set(value) {
            checkNotSealed()
            field = value
        }

    final override var isSealed: Boolean = false
        private set

    override fun seal() {
        isSealed = true
    }

    override fun getValueNode(property: IQueryNodeProperty): IQueryNode? =
        values[checkKind(property, PropertyKind.Node)] as IQueryNode?

    override fun setValueNode(property: IQueryNodeProperty, value: IQueryNode?) {
        checkKind(property, PropertyKind.Node)
        checkNotSealed()
        val old = values[property] as IQueryNode?
        if (old === value) return
        // The new node is attached before it is stored, and the old one is checked only
        // afterwards, so detachIfGone sees the updated map; an old node still held by another
        // property keeps this node as parent.
        attach(value)
        values[property] = value
        detachIfGone(old)
    }

    override fun getValueNodes(property: IQueryNodeProperty): MutableList<IQueryNode?> =
        nodeList(checkKind(property, PropertyKind.Nodes))

    override fun setValueNodes(property: IQueryNodeProperty, values: List<IQueryNode?>) =
        nodeList(checkKind(property, PropertyKind.Nodes)).replaceAll(values)

    override fun getValueData(property: IQueryNodeProperty): Any? = values[checkKind(property, PropertyKind.Data)]

    override fun setValueData(property: IQueryNodeProperty, value: Any?) {
        checkKind(property, PropertyKind.Data)
        checkNotSealed()
        values[property] = value
    }

    override fun getValueSecondaryData(property: IQueryNodeProperty): Any? =
        values[checkKind(property, PropertyKind.SecondaryData)]

    /**
     * There is no sealed check here, so derived data may be written on a sealed node.
     */
    override fun setValueSecondaryData(property: IQueryNodeProperty, value: Any?) {
        values[checkKind(property, PropertyKind.SecondaryData)] = value
    }

    /**
     * Builds a fresh, unsealed node of the same kind. Child copies get the copy as parent because
     * they are stored through the setters, and secondary data is carried over only when
     * withSecondaryData is set.
     */
    override fun deepCopyRaw(withSecondaryData: Boolean): IQueryNode {
        val copy = description.createBlank()
        for (property in description.properties) {
            when (property.kind) {
                PropertyKind.Node -> copy.setValueNode(property, getValueNode(property)?.deepCopyRaw(withSecondaryData))
                PropertyKind.Nodes ->
                    copy.setValueNodes(property, getValueNodes(property).map { it?.deepCopyRaw(withSecondaryData) })
                PropertyKind.Data -> copy.setValueData(property, copyData(getValueData(property)))
                PropertyKind.SecondaryData ->
                    if (withSecondaryData) copy.setValueSecondaryData(property, getValueSecondaryData(property))
            }
        }
        copy.position = position
        return copy
    }

    /** Structural equality: same class and description, equal nodes and data; secondary data and positions are ignored. */
    override fun equals(other: Any?): Boolean {
        if (this === other) return true
        // Both the class and the description object must match; positions and secondary data are
        // never compared.
        if (other !is IQueryNode || other.javaClass != javaClass || other.description !== description) return false
        return description.properties.all { valueForEquality(it) == other.valueForEquality(it) }
    }

    /**
     * Folds the same values that equals compares, with secondary data as null, so equal nodes hash
     * alike.
     */
    override fun hashCode(): Int =
        description.properties.fold(javaClass.hashCode()) { hash, property -> 31 * hash + valueForEquality(property).hashCode() }

    override fun toString(): String = description.properties
        .filter { it.kind != PropertyKind.SecondaryData }
        .joinToString(", ", "${javaClass.simpleName}(", ")") { "$it=${valueForEquality(it)}" }

    internal fun checkNotSealed() = check(!isSealed) { "Sealed node ${javaClass.simpleName} can not be changed" }

    /** Makes this node the parent of [child], which must be free or already held by this node. */
    internal fun attach(child: IQueryNode?) {
        if (checkAttachable(child)) child!!.parent = this
    }

    /** Tells whether [child] needs its parent set; fails when another node holds it. */
    internal fun checkAttachable(child: IQueryNode?): Boolean {
        // Returns false for null or for a node already held here, so one node may sit in two
        // properties of this node; a node owned elsewhere must be freed first, for example with
        // withoutParent.
        if (child == null || child.parent === this) return false
        check(child.parent === FakeNode) { "${child.javaClass.simpleName} already belongs to ${child.parent.javaClass.simpleName}" }
        return true
    }

    /** Frees [child] unless some property of this node still holds it. */
    internal fun detachIfGone(child: IQueryNode?) {
        if (child == null || child.parent !== this) return
        // Scans every value, including each NodeList, so a child held twice keeps its parent until
        // its last reference goes; callers drop the reference before calling this.
        if (values.values.none { it === child || it is NodeList && it.any { item -> item === child } }) {
            child.parent = FakeNode
        }
    }

    private fun nodeList(property: IQueryNodeProperty): NodeList =
        values.getOrPut(property) { NodeList(this) } as NodeList

    private fun IQueryNode.valueForEquality(property: IQueryNodeProperty): Any? = when (property.kind) {
        PropertyKind.Node -> getValueNode(property)
        PropertyKind.Nodes -> getValueNodes(property)
        PropertyKind.Data -> getValueData(property)
        PropertyKind.SecondaryData -> null
    }

    private fun checkKind(property: IQueryNodeProperty, kind: PropertyKind): IQueryNodeProperty {
        require(property.kind === kind) { "Property $property of ${javaClass.simpleName} is not of kind ${kind.javaClass.simpleName}" }
        return property
    }

    /**
     * Collections are copied shallowly into order-keeping types; their elements, and any other
     * value, are shared with the original.
     */
    private fun copyData(value: Any?): Any? = when (value) {
        is List<*> -> ArrayList(value)
        is Set<*> -> LinkedHashSet(value)
        is Map<*, *> -> LinkedHashMap(value)
        else -> value
    }
}

/**
 * The live list of a [PropertyKind.Nodes] property: every change keeps the parent links of the
 * owner and fails on a sealed owner.
 */
internal class NodeList(private val owner: QueryNodeBase) : AbstractMutableList<IQueryNode?>() {
    private val items = ArrayList<IQueryNode?>()

    override val size: Int
        get() = items.size

    override fun get(index: Int): IQueryNode? = items[index]

    /**
     * attach runs before insertion, so a rejected element leaves the list unchanged.
     */
    override fun add(index: Int, element: IQueryNode?) {
        owner.checkNotSealed()
        owner.attach(element)
        items.add(index, element)
    }

    override fun removeAt(index: Int): IQueryNode? {
        owner.checkNotSealed()
        return items.removeAt(index).also(owner::detachIfGone)
    }

    override fun set(index: Int, element: IQueryNode?): IQueryNode? {
        owner.checkNotSealed()
        val old = items[index]
        if (old === element) return old
        owner.attach(element)
        items[index] = element
        owner.detachIfGone(old)
        return old
    }

    fun replaceAll(newItems: List<IQueryNode?>) {
        // Assigning the list to itself returns before the sealed check and changes nothing.
        if (newItems === this) return
        owner.checkNotSealed()
        val newList = ArrayList(newItems)
        // Every new item is checked before anything changes, so an item owned by another node
        // fails with the list untouched.
        newList.forEach(owner::checkAttachable)
        val oldList = ArrayList(items)
        items.clear()
        newList.forEach(owner::attach)
        items.addAll(newList)
        // Old items are freed only after the new content is in place; for example, replacing [a,
        // b] with [b, c] attaches c, keeps b attached and frees a.
        oldList.forEach(owner::detachIfGone)
    }
}
