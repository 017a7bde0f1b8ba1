/*
 * Represents repeating a string expression a given number of times as a value node with two child
 * nodes, string and count, both with default ValuePropertyMetadata.
 */
package com.e1c.g5.treesql.ast.expressions.dbms

import com.e1c.g5.treesql.ast.ExpressionNature
import com.e1c.g5.treesql.ast.NodeProperty
import com.e1c.g5.treesql.ast.ValuePropertyMetadata
import com.e1c.g5.treesql.ast.expressions.ExpressionBase
import com.e1c.g5.treesql.ast.expressions.ExpressionDescriptionBase
import com.e1c.g5.treesql.ast.expressions.IExpression
import com.e1c.g5.treesql.ast.expressions.IExpressionDescription
import com.e1c.g5.treesql.astprocessing.IQueryNodeVisitor

/**
 * [string] repeated [count] times.
 */
class DbReplicateExpression private constructor() : ExpressionBase() {
    /**
     * Both the text and the repetition count are expressions rather than constants; for example, a
     * string node for 'ab' with a count of 3 stands for 'ababab'.
     */
    constructor(string: IExpression, count: IExpression) : this() {
        this.string = string
        this.count = count
    }

    var string: IExpression by Property.String
    var count: IExpression by Property.Count

    override val description: IExpressionDescription
        get() = Description

    override fun <R, P> accept(visitor: IQueryNodeVisitor<R, P>, param: P): R = visitor.visitDbReplicateExpression(this, param)

    object Property {
        // Inside Property the name String refers to this property object, not to the Kotlin type.
        val String = NodeProperty<IExpression>("string", ValuePropertyMetadata())
        val Count = NodeProperty<IExpression>("count", ValuePropertyMetadata())
    }

    companion object Description : ExpressionDescriptionBase(ExpressionNature.VALUE, Property.String, Property.Count) {
        override fun createBlank(): DbReplicateExpression = DbReplicateExpression()
    }
}
