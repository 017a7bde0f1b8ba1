package com.e1c.g5.treesql.ast

/**
 * What a kind of node holds. Usually the companion object of the node class.
 */
interface IQueryNodeDescription {
    /** Properties in walk order. */
    val properties: List<IQueryNodeProperty>

    /** A node of this kind with no property set yet; copying fills it through [properties]. */
    fun createBlank(): IQueryNode
}

/**
 * Gives the descriptions of node kinds that have several of them (one per variant).
 */
interface IQueryNodeDescriptionProvider {
    /**
     * One per variant; node equality also needs the same description, not only the same class.
     */
    val descriptions: Collection<IQueryNodeDescription>
}

/**
 * The order given here is the order of walks, copies, equality, hash and toString.
 */
abstract class QueryNodeDescriptionBase(vararg properties: IQueryNodeProperty) : IQueryNodeDescription {
    override val properties: List<IQueryNodeProperty> = properties.asList()
}
