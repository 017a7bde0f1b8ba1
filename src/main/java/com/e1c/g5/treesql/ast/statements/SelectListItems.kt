/*
 * Defines the two kinds of select list entries as query tree nodes: an expression with an optional
 * alias, and an asterisk that may be qualified by a table alias. Both follow the node pattern of a
 * private constructor for Description.createBlank, properties backed by delegates, and accept
 * dispatching to the matching visitor method.
 */
package com.e1c.g5.treesql.ast.statements

import com.e1c.g5.datalayer.misc.ShortName
import com.e1c.g5.treesql.ast.DataProperty
import com.e1c.g5.treesql.ast.IQueryNode
import com.e1c.g5.treesql.ast.IQueryNodeDescription
import com.e1c.g5.treesql.ast.NodeProperty
import com.e1c.g5.treesql.ast.QueryNodeBase
import com.e1c.g5.treesql.ast.QueryNodeDescriptionBase
import com.e1c.g5.treesql.ast.TypeDescriptorSignificance
import com.e1c.g5.treesql.ast.ValuePropertyMetadata
import com.e1c.g5.treesql.ast.expressions.IExpression
import com.e1c.g5.treesql.astprocessing.IQueryNodeVisitor

/** An item of a select list. */
interface ISelectListItem : IQueryNode

/** `expression [AS alias]`; the type of the expression is the type of the result column. */
class ExpressionSelectListItem private constructor() : QueryNodeBase(), ISelectListItem {
    constructor(expression: IExpression, alias: ShortName?) : this() {
        this.expression = expression
        // alias is null when the item has no AS name.
        this.alias = alias
    }

    var expression: IExpression by Property.Expression
    var alias: ShortName? by Property.Alias

    override val description: IQueryNodeDescription
        get() = Description

    override fun <R, P> accept(visitor: IQueryNodeVisitor<R, P>, param: P): R = visitor.visitExpressionSelectListItem(this, param)

    object Property {
        // Marks the type descriptor SIGNIFICANT, unlike COUNT_METADATA, which marks row counts
        // INSIGNIFICANT.
        val Expression = NodeProperty<IExpression>(
            "expression", ValuePropertyMetadata(typeDescriptorSignificance = TypeDescriptorSignificance.SIGNIFICANT)
        )
        val Alias = DataProperty<ShortName?>("alias")
    }

    companion object Description : QueryNodeDescriptionBase(Property.Expression, Property.Alias) {
        override fun createBlank(): ExpressionSelectListItem = ExpressionSelectListItem()
    }
}

/** `*` or `tableAlias.*`: all fields of the only table or of the given one. */
class AsteriskSelectListItem private constructor() : QueryNodeBase(), ISelectListItem {
    constructor(tableAlias: ShortName?) : this() {
        // Null stands for a bare `*`; a ShortName stands for `tableAlias.*`.
        this.tableAlias = tableAlias
    }

    var tableAlias: ShortName? by Property.TableAlias

    override val description: IQueryNodeDescription
        get() = Description

    override fun <R, P> accept(visitor: IQueryNodeVisitor<R, P>, param: P): R = visitor.visitAsteriskSelectListItem(this, param)

    object Property {
        // Stored as plain data, since the table alias is a name and not a child node.
        val TableAlias = DataProperty<ShortName?>("tableAlias")
    }

    companion object Description : QueryNodeDescriptionBase(Property.TableAlias) {
        override fun createBlank(): AsteriskSelectListItem = AsteriskSelectListItem()
    }
}
