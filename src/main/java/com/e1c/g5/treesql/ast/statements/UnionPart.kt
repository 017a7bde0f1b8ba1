/*
 * Models one SELECT block of a union, together with the RestrictionMode choice and the
 * COUNT_METADATA shared by row-count properties. UnionPart owns a FROM list as an IFromListOwner
 * and holds child nodes for its clauses. The select list, FROM items, GROUP BY and ORDER BY are
 * vals filled through their delegates, while single clauses are nullable vars. Each clause
 * property carries the ExpressionPlace of its clause, and WHERE and HAVING carry predicate
 * metadata. The constructor does not set externalName.
 */
package com.e1c.g5.treesql.ast.statements

import com.e1c.g5.datalayer.misc.ShortName
import com.e1c.g5.datalayer.typemirrors.PrimitiveTypeNature
import com.e1c.g5.treesql.ast.DataProperty
import com.e1c.g5.treesql.ast.ExpressionPlace
import com.e1c.g5.treesql.ast.IQueryNodeDescription
import com.e1c.g5.treesql.ast.NodeProperty
import com.e1c.g5.treesql.ast.NodesProperty
import com.e1c.g5.treesql.ast.PredicatePropertyMetadata
import com.e1c.g5.treesql.ast.QueryNodeBase
import com.e1c.g5.treesql.ast.QueryNodeDescriptionBase
import com.e1c.g5.treesql.ast.TypeDescriptorSignificance
import com.e1c.g5.treesql.ast.ValuePropertyMetadata
import com.e1c.g5.treesql.ast.expressions.IExpression
import com.e1c.g5.treesql.ast.expressions.related.ExpressionWithDirection
import com.e1c.g5.treesql.ast.statements.supplementary.TempTableName
import com.e1c.g5.treesql.astprocessing.IQueryNodeVisitor

/** Whether a query reads only the rows the user may read ([ALLOWED]) or fails on others ([DEFAULT]). */
enum class RestrictionMode { DEFAULT, ALLOWED }

/**
 * One SELECT of a union: `SELECT [ALLOWED] [DISTINCT] [TOP n] selectList [INTO tempTable] FROM fromList
 * WHERE where GROUP BY groupBy HAVING having ORDER BY orderBy`. Only the first part may name the
 * temp table to create.
 */
class UnionPart private constructor() : QueryNodeBase(), IFromListOwner {
    constructor(
        restrictionMode: RestrictionMode,
        distinct: Boolean,
        top: IExpression?,
        selectList: List<ISelectListItem>,
        into: TempTableName?,
        fromList: List<IFromListItem>,
        where: IExpression?,
        groupBy: List<IExpression>,
        having: IExpression?,
        orderBy: List<ExpressionWithDirection>,
    ) : this() {
        // Assignments follow the text order of the clauses. List clauses are appended to the lists
        // their delegates supply instead of being assigned.
        this.restrictionMode = restrictionMode
        this.distinct = distinct
        this.top = top
        this.selectList.addAll(selectList)
        // SelectStatement.isTempTableCreation reads into only from the first part.
        this.into = into
        this.fromList.addAll(fromList)
        this.where = where
        this.groupBy.addAll(groupBy)
        this.having = having
        this.orderBy.addAll(orderBy)
    }

    /**
     * restrictionMode and distinct are plain data; every other clause except into and externalName
     * is a child node.
     */
    var restrictionMode: RestrictionMode by Property.RestrictionMode
    var distinct: Boolean by Property.Distinct
    var top: IExpression? by Property.Top
    val selectList: MutableList<ISelectListItem> by Property.SelectList
    var into: TempTableName? by Property.Into
    override val fromList: MutableList<IFromListItem> by Property.FromList
    var where: IExpression? by Property.Where
    val groupBy: MutableList<IExpression> by Property.GroupBy
    var having: IExpression? by Property.Having
    val orderBy: MutableList<ExpressionWithDirection> by Property.OrderBy

    /** The alias under which this part runs as a subquery of an external connection, if it does. */
    var externalName: ShortName? by Property.ExternalName

    override val description: IQueryNodeDescription
        get() = Description

    override fun <R, P> accept(visitor: IQueryNodeVisitor<R, P>, param: P): R = visitor.visitUnionPart(this, param)

    object Property {
        val RestrictionMode = DataProperty<RestrictionMode>("restrictionMode")
        val Distinct = DataProperty<Boolean>("distinct")
        // TOP shares COUNT_METADATA with OFFSET and FETCH of SelectStatement, and is null when
        // there is no TOP.
        val Top = NodeProperty<IExpression?>("top", COUNT_METADATA, ExpressionPlace.Other)
        val SelectList = NodesProperty<ISelectListItem>("selectList", expressionPlace = ExpressionPlace.Select)
        val Into = DataProperty<TempTableName?>("into")
        val FromList = NodesProperty<IFromListItem>("fromList", expressionPlace = ExpressionPlace.From)
        // WHERE and HAVING use PredicatePropertyMetadata, as the join condition does, while GROUP
        // BY gets plain value metadata.
        val Where = NodeProperty<IExpression?>("where", PredicatePropertyMetadata(), ExpressionPlace.Where)
        val GroupBy = NodesProperty<IExpression>("groupBy", ValuePropertyMetadata(), ExpressionPlace.Group)
        val Having = NodeProperty<IExpression?>("having", PredicatePropertyMetadata(), ExpressionPlace.Having)
        val OrderBy = NodesProperty<ExpressionWithDirection>("orderBy", expressionPlace = ExpressionPlace.Order)
        // Plain data. Description lists it last, after the properties that follow the text order
        // of the clauses.
        val ExternalName = DataProperty<ShortName?>("externalName")
    }

    companion object Description : QueryNodeDescriptionBase(
        Property.RestrictionMode, Property.Distinct, Property.Top, Property.SelectList, Property.Into, Property.FromList,
        Property.Where, Property.GroupBy, Property.Having, Property.OrderBy, Property.ExternalName,
    ) {
        override fun createBlank(): UnionPart = UnionPart()
    }
}

/** A row count (TOP, OFFSET, FETCH): a number whose precision does not matter. */
internal val COUNT_METADATA = ValuePropertyMetadata(setOf(PrimitiveTypeNature.Decimal), TypeDescriptorSignificance.INSIGNIFICANT)
