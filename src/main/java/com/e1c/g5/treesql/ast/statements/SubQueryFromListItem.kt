/*
 * Wraps a nested SelectStatement as a leaf of the FROM list, so it can be joined like a table. It
 * can get an alias through ILeafFromListItem.generateAlias when it has none.
 */
package com.e1c.g5.treesql.ast.statements

import com.e1c.g5.datalayer.misc.ShortName
import com.e1c.g5.treesql.ast.DataProperty
import com.e1c.g5.treesql.ast.IQueryNodeDescription
import com.e1c.g5.treesql.ast.NodeProperty
import com.e1c.g5.treesql.ast.QueryNodeDescriptionBase
import com.e1c.g5.treesql.astprocessing.IQueryNodeVisitor

/** A subquery in the FROM list: `(SELECT ...) AS alias`. */
class SubQueryFromListItem private constructor() : ILeafFromListItem() {
    constructor(subQuery: SelectStatement, alias: ShortName?) : this() {
        this.subQuery = subQuery
        // A null alias is later filled by generateAlias from DEFAULT_GENERATED_TABLE_ALIAS. Unlike
        // NamedFromListItem, this class does not override desiredAliasTerm.
        this.alias = alias
    }

    var subQuery: SelectStatement by Property.SubQuery
    override var alias: ShortName? by Property.Alias

    override val description: IQueryNodeDescription
        get() = Description

    override fun <R, P> accept(visitor: IQueryNodeVisitor<R, P>, param: P): R = visitor.visitSubQueryFromListItem(this, param)

    object Property {
        val SubQuery = NodeProperty<SelectStatement>("subQuery")
        val Alias = DataProperty<ShortName?>("alias")
    }

    companion object Description : QueryNodeDescriptionBase(Property.SubQuery, Property.Alias) {
        override fun createBlank(): SubQueryFromListItem = SubQueryFromListItem()
    }
}
