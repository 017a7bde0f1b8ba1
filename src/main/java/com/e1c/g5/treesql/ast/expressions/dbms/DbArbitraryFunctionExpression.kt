/*
 * Represents a call of a DBMS function given by name as a value node. The name is plain data, and
 * the arguments are a list of child nodes held by NodesProperty.
 */
package com.e1c.g5.treesql.ast.expressions.dbms

import com.e1c.g5.treesql.ast.DataProperty
import com.e1c.g5.treesql.ast.ExpressionNature
import com.e1c.g5.treesql.ast.NodesProperty
import com.e1c.g5.treesql.ast.ValuePropertyMetadata
import com.e1c.g5.treesql.ast.expressions.ExpressionBase
import com.e1c.g5.treesql.ast.expressions.ExpressionDescriptionBase
import com.e1c.g5.treesql.ast.expressions.IExpression
import com.e1c.g5.treesql.ast.expressions.IExpressionDescription
import com.e1c.g5.treesql.astprocessing.IQueryNodeVisitor

/**
 * A call of the DBMS function [name], written as is: `name(arguments)`.
 */
class DbArbitraryFunctionExpression private constructor() : ExpressionBase() {
    /**
     * arguments has no setter, so the constructor appends the given elements to the list the
     * property provides; the caller's list itself is not kept.
     */
    constructor(name: String, arguments: List<IExpression>) : this() {
        this.name = name
        this.arguments.addAll(arguments)
    }

    var name: String by Property.Name
    /**
     * A val: callers change the arguments by editing this mutable list rather than by replacing
     * it.
     */
    val arguments: MutableList<IExpression> by Property.Arguments

    override val description: IExpressionDescription
        get() = Description

    override fun <R, P> accept(visitor: IQueryNodeVisitor<R, P>, param: P): R = visitor.visitDbArbitraryFunction(this, param)

    object Property {
        val Name = DataProperty<String>("name")
        val Arguments = NodesProperty<IExpression>("arguments", ValuePropertyMetadata())
    }

    companion object Description : ExpressionDescriptionBase(ExpressionNature.VALUE, Property.Name, Property.Arguments) {
        override fun createBlank(): DbArbitraryFunctionExpression = DbArbitraryFunctionExpression()
    }
}
