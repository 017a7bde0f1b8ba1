/*
 * Represents a reference to a select list column by alias as a value node holding a single
 * ShortName data property; it has no child nodes, so Description lists only Alias.
 */
package com.e1c.g5.treesql.ast.expressions.column

import com.e1c.g5.datalayer.misc.ShortName
import com.e1c.g5.treesql.ast.DataProperty
import com.e1c.g5.treesql.ast.ExpressionNature
import com.e1c.g5.treesql.ast.expressions.ExpressionBase
import com.e1c.g5.treesql.ast.expressions.ExpressionDescriptionBase
import com.e1c.g5.treesql.ast.expressions.IExpressionDescription
import com.e1c.g5.treesql.astprocessing.IQueryNodeVisitor

/**
 * A reference to a select list column by its [alias], as in `ORDER BY Total`.
 */
class ColumnAliasExpression private constructor() : ExpressionBase() {
    /**
     * The alias is stored as given; the constructor does not check it against the select list.
     */
    constructor(alias: ShortName) : this() {
        this.alias = alias
    }

    /**
     * alias is a var, so the reference can be renamed in place.
     */
    var alias: ShortName by Property.Alias

    override val description: IExpressionDescription
        get() = Description

    override fun <R, P> accept(visitor: IQueryNodeVisitor<R, P>, param: P): R = visitor.visitColumnAliasExpression(this, param)

    object Property {
        val Alias = DataProperty<ShortName>("alias")
    }

    companion object Description : ExpressionDescriptionBase(ExpressionNature.VALUE, Property.Alias) {
        override fun createBlank(): ColumnAliasExpression = ColumnAliasExpression()
    }
}
