package com.e1c.g5.treesql.ast.statements

import com.e1c.g5.datalayer.misc.LongName
import com.e1c.g5.datalayer.misc.ShortName
import com.e1c.g5.treesql.ast.DataProperty
import com.e1c.g5.treesql.ast.IQueryNodeDescription
import com.e1c.g5.treesql.ast.NodesProperty
import com.e1c.g5.treesql.ast.QueryNodeDescriptionBase
import com.e1c.g5.treesql.ast.statements.supplementary.VirtualTableParameter
import com.e1c.g5.treesql.astprocessing.IQueryNodeVisitor
import com.e1c.g5.treesql.internal.lang.transformation.context.linking.isValueBasedSourceName
import com.e1c.g5rt.utils.common.Term

/**
 * A table, view or virtual view of the FROM list given by its [name], with the [parameters] of a
 * virtual view. A name starting with '&' names a query parameter holding the rows ([isValueBased]).
 */
class NamedFromListItem private constructor() : ILeafFromListItem() {
    /**
     * A null alias is filled later by generateAlias. matchAliases defaults to false.
     */
    constructor(tableView: LongName, alias: ShortName? = null, matchAliases: Boolean = false) : this() {
        this.name = tableView
        this.alias = alias
        this.matchAliases = matchAliases
    }

    var name: LongName by Property.Name
    override var alias: ShortName? by Property.Alias
    var matchAliases: Boolean by Property.MatchAliases
    /**
     * Filled in place. It stays empty for a table or view that takes no parameters.
     */
    val parameters: MutableList<VirtualTableParameter> by Property.Parameters

    /**
     * Read from name on each access, so it follows any later change of name. A value-based item
     * gets the default generated alias term instead of its name.
     */
    val isValueBased: Boolean
        get() = isValueBasedSourceName(name)

    /** A table without alias gets its own name as alias, so that `Table.Field` keeps working. */
    override val desiredAliasTerm: Term
        get() = if (isValueBased) super.desiredAliasTerm else Term.term(name.namePlain, name.namePlain)

    override val description: IQueryNodeDescription
        get() = Description

    override fun <R, P> accept(visitor: IQueryNodeVisitor<R, P>, param: P): R = visitor.visitNamedFromListItem(this, param)

    object Property {
        val Name = DataProperty<LongName>("name")
        val Alias = DataProperty<ShortName?>("alias")
        val MatchAliases = DataProperty<Boolean>("matchAliases")
        // Child nodes, unlike the data properties name, alias and matchAliases.
        val Parameters = NodesProperty<VirtualTableParameter>("parameters")
    }

    /**
     * Listed in text order: the name, its virtual view parameters, then the alias, with
     * matchAliases last.
     */
    companion object Description : QueryNodeDescriptionBase(Property.Name, Property.Parameters, Property.Alias, Property.MatchAliases) {
        override fun createBlank(): NamedFromListItem = NamedFromListItem()
    }
}
