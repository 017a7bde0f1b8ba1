/*
 * Holds the statements of one query text in a node list, so generic copy, walk and equality reach
 * them through the single Statements property.
 */
package com.e1c.g5.treesql.ast

import com.e1c.g5.treesql.astprocessing.IQueryNodeVisitor

/**
 * The statements of one query text, in order.
 */
class Batch private constructor() : QueryNodeBase() {
    /**
     * Adding through the live list sets Batch as each statement's parent, and fails for a
     * statement that another node holds.
     */
    constructor(statements: List<IQueryNode>) : this() {
        this.statements.addAll(statements)
    }

    val statements: MutableList<IQueryNode> by Property.Statements

    override val description: IQueryNodeDescription
        get() = Description

    override fun <R, P> accept(visitor: IQueryNodeVisitor<R, P>, param: P): R = visitor.visitBatch(this, param)

    object Property {
        val Statements = NodesProperty<IQueryNode>("statements")
    }

    companion object Description : QueryNodeDescriptionBase(Property.Statements) {
        override fun createBlank(): IQueryNode = Batch()
    }
}
