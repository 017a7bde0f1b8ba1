/*
 * Models a DELETE statement in two forms: deleting from a named table, or deleting rows of an
 * aliased source drawn from a from-list, each with an optional condition. The class implements
 * IStatement and IFromListOwner and exposes its from-list through the owner interface. Its
 * properties are held through delegates in Property, and the from-list and the condition are
 * tagged with the expression place they belong to.
 */
package com.e1c.g5.treesql.ast.statements

import com.e1c.g5.datalayer.misc.LongName
import com.e1c.g5.datalayer.misc.ShortName
import com.e1c.g5.treesql.ast.DataProperty
import com.e1c.g5.treesql.ast.ExpressionPlace
import com.e1c.g5.treesql.ast.IQueryNodeDescription
import com.e1c.g5.treesql.ast.NodeProperty
import com.e1c.g5.treesql.ast.NodesProperty
import com.e1c.g5.treesql.ast.PredicatePropertyMetadata
import com.e1c.g5.treesql.ast.QueryNodeBase
import com.e1c.g5.treesql.ast.QueryNodeDescriptionBase
import com.e1c.g5.treesql.ast.expressions.IExpression
import com.e1c.g5.treesql.astprocessing.IQueryNodeVisitor

/**
 * `DELETE FROM name WHERE where`, or `DELETE alias FROM fromList WHERE where`; as with
 * [UpdateStatement], exactly one of [name] and [alias] is set.
 */
class DeleteStatement private constructor() : QueryNodeBase(), IStatement, IFromListOwner {
    /**
     * The constructor does not check that exactly one of name and alias is set, so callers must
     * keep that rule. where may be null for a delete with no condition.
     */
    constructor(name: LongName?, alias: ShortName?, fromList: List<IFromListItem>, where: IExpression?) : this() {
        this.name = name
        this.alias = alias
        this.fromList.addAll(fromList)
        this.where = where
    }

    var name: LongName? by Property.Name
    var alias: ShortName? by Property.Alias
    override val fromList: MutableList<IFromListItem> by Property.FromList
    var where: IExpression? by Property.Where

    override val description: IQueryNodeDescription
        get() = Description

    override fun <R, P> accept(visitor: IQueryNodeVisitor<R, P>, param: P): R = visitor.visitDeleteStatement(this, param)

    object Property {
        val Name = DataProperty<LongName?>("name")
        val Alias = DataProperty<ShortName?>("alias")
        val FromList = NodesProperty<IFromListItem>("fromList", expressionPlace = ExpressionPlace.From)
        // Where is nullable and marked as a predicate in the Where place, while the from-list
        // items are placed in From. Name and Alias are plain data.
        val Where = NodeProperty<IExpression?>("where", PredicatePropertyMetadata(), ExpressionPlace.Where)
    }

    companion object Description : QueryNodeDescriptionBase(Property.Name, Property.Alias, Property.FromList, Property.Where) {
        override fun createBlank(): DeleteStatement = DeleteStatement()
    }
}
