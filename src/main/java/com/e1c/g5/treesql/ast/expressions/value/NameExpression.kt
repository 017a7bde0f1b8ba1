/*
 * Holds a dotted name exactly as parsed, as a list of short names, before later processing decides
 * what it refers to. Its one property is stored through a DataProperty delegate, so the parts are
 * data rather than child nodes. The Description companion marks the node as a VALUE and creates
 * blank instances.
 */
package com.e1c.g5.treesql.ast.expressions.value

import com.e1c.g5.datalayer.misc.ShortName
import com.e1c.g5.treesql.ast.DataProperty
import com.e1c.g5.treesql.ast.ExpressionNature
import com.e1c.g5.treesql.ast.expressions.ExpressionBase
import com.e1c.g5.treesql.ast.expressions.ExpressionDescriptionBase
import com.e1c.g5.treesql.ast.expressions.IExpressionDescription
import com.e1c.g5.treesql.astprocessing.IQueryNodeVisitor

/**
 * A dotted name as parsed (`a.b.c`), not yet resolved to a field, attribute, constant or column.
 */
class NameExpression private constructor() : ExpressionBase() {
    /**
     * For a.b.c, nameParts is [a, b, c] in source order.
     */
    constructor(nameParts: List<ShortName>) : this() {
        this.nameParts = nameParts
    }

    var nameParts: List<ShortName> by Property.NameParts

    override val description: IExpressionDescription
        get() = Description

    override fun <R, P> accept(visitor: IQueryNodeVisitor<R, P>, param: P): R = visitor.visitNameExpression(this, param)

    object Property {
        val NameParts = DataProperty<List<ShortName>>("nameParts")
    }

    companion object Description : ExpressionDescriptionBase(ExpressionNature.VALUE, Property.NameParts) {
        override fun createBlank(): NameExpression = NameExpression()
    }
}
