/*
 * Models a complete query: a list of UnionPart nodes combined by union types, followed by
 * ordering, paging and index clauses that apply to the combined result. Lists of child nodes
 * (unionParts, orderBy, indexBy) are vals filled through their delegates, while unionTypes is a
 * replaceable data list copied from the constructor argument. Each child property carries an
 * ExpressionPlace (Order, Other or Index) alongside its metadata.
 */
package com.e1c.g5.treesql.ast.statements

import com.e1c.g5.treesql.ast.DataProperty
import com.e1c.g5.treesql.ast.ExpressionPlace
import com.e1c.g5.treesql.ast.IQueryNodeDescription
import com.e1c.g5.treesql.ast.NodeProperty
import com.e1c.g5.treesql.ast.NodesProperty
import com.e1c.g5.treesql.ast.QueryNodeBase
import com.e1c.g5.treesql.ast.QueryNodeDescriptionBase
import com.e1c.g5.treesql.ast.ValuePropertyMetadata
import com.e1c.g5.treesql.ast.expressions.IExpression
import com.e1c.g5.treesql.ast.expressions.related.ExpressionWithDirection
import com.e1c.g5.treesql.astprocessing.IQueryNodeVisitor

/**
 * As in SQL, ALL keeps duplicate rows across parts, while DISTINCT removes them.
 */
enum class UnionType { ALL, DISTINCT }

/**
 * A query: its [unionParts] joined by UNION [ALL] ([unionTypes], one per part, the first one
 * unused), then `ORDER BY orderBy OFFSET offset FETCH fetch INDEX BY indexBy`. INDEX BY lists
 * result columns of a query that creates a temp table.
 */
class SelectStatement private constructor() : QueryNodeBase(), IStatement {
    constructor(
        unionParts: List<UnionPart>,
        unionTypes: List<UnionType>,
        orderBy: List<ExpressionWithDirection>,
        offset: IExpression?,
        fetch: IExpression?,
        indexBy: List<IExpression>,
    ) : this() {
        // Child lists are appended to, not replaced, because they are vals backed by their
        // delegates. unionTypes is a var and gets a fresh copy of the argument.
        this.unionParts.addAll(unionParts)
        this.unionTypes = unionTypes.toMutableList()
        this.orderBy.addAll(orderBy)
        this.offset = offset
        this.fetch = fetch
        this.indexBy.addAll(indexBy)
    }

    /**
     * Must not be empty: isTempTableCreation calls first(), which throws NoSuchElementException on
     * an empty list.
     */
    val unionParts: MutableList<UnionPart> by Property.UnionParts
    var unionTypes: MutableList<UnionType> by Property.UnionTypes
    val orderBy: MutableList<ExpressionWithDirection> by Property.OrderBy
    var offset: IExpression? by Property.Offset
    var fetch: IExpression? by Property.Fetch
    val indexBy: MutableList<IExpression> by Property.IndexBy

    /** SELECT ... INTO: the first union part names the temp table to create. */
    val isTempTableCreation: Boolean
        get() = unionParts.first().into != null

    override val description: IQueryNodeDescription
        get() = Description

    override fun <R, P> accept(visitor: IQueryNodeVisitor<R, P>, param: P): R = visitor.visitSelectStatement(this, param)

    object Property {
        val UnionParts = NodesProperty<UnionPart>("unionParts")
        val UnionTypes = DataProperty<MutableList<UnionType>>("unionTypes")
        val OrderBy = NodesProperty<ExpressionWithDirection>("orderBy", expressionPlace = ExpressionPlace.Order)
        // Shares COUNT_METADATA with UnionPart.top; it is null when the query has no OFFSET, and
        // the same holds for fetch.
        val Offset = NodeProperty<IExpression?>("offset", COUNT_METADATA, ExpressionPlace.Other)
        val Fetch = NodeProperty<IExpression?>("fetch", COUNT_METADATA, ExpressionPlace.Other)
        // INDEX BY entries get default value metadata and ExpressionPlace.Index, unlike ORDER BY,
        // which uses ExpressionWithDirection nodes.
        val IndexBy = NodesProperty<IExpression>("indexBy", ValuePropertyMetadata(), ExpressionPlace.Index)
    }

    companion object Description : QueryNodeDescriptionBase(
        Property.UnionParts, Property.UnionTypes, Property.OrderBy, Property.Offset, Property.Fetch, Property.IndexBy,
    ) {
        override fun createBlank(): SelectStatement = SelectStatement()
    }
}
