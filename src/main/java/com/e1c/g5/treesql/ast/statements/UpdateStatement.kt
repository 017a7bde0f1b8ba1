/*
 * Models an UPDATE statement and its SET items. UpdateStatement owns a FROM list, as UnionPart
 * does, and holds one SetExpressionsFieldValue child per assignment. Its target is given either by
 * name or by alias, and both properties are nullable here. Its fieldEssences are a
 * SecondaryDataProperty, as in the INSERT statements.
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
import com.e1c.g5.treesql.ast.SecondaryDataProperty
import com.e1c.g5.treesql.ast.TypeDescriptorSignificance
import com.e1c.g5.treesql.ast.ValuePropertyMetadata
import com.e1c.g5.treesql.ast.expressions.IExpression
import com.e1c.g5.treesql.astprocessing.IQueryNodeVisitor

/** `field = value` in the SET list of UPDATE. */
class SetExpressionsFieldValue private constructor() : QueryNodeBase() {
    /**
     * field is a bare column name of the target, stored as data; value is a child expression.
     */
    constructor(field: ShortName, value: IExpression) : this() {
        this.field = field
        this.value = value
    }

    var field: ShortName by Property.Field
    var value: IExpression by Property.Value

    override val description: IQueryNodeDescription
        get() = Description

    override fun <R, P> accept(visitor: IQueryNodeVisitor<R, P>, param: P): R = visitor.visitSetExpressionsFieldValue(this, param)

    object Property {
        val Field = DataProperty<ShortName>("field")
        // The assigned value gets a SIGNIFICANT type descriptor, as insert values do.
        val Value = NodeProperty<IExpression>(
            "value", ValuePropertyMetadata(typeDescriptorSignificance = TypeDescriptorSignificance.SIGNIFICANT)
        )
    }

    companion object Description : QueryNodeDescriptionBase(Property.Field, Property.Value) {
        override fun createBlank(): SetExpressionsFieldValue = SetExpressionsFieldValue()
    }
}

/**
 * `UPDATE name SET fieldValues [FROM fromList] WHERE where`, or `UPDATE alias SET ... FROM fromList`
 * where [alias] names the target table among the FROM items. Exactly one of [name] and [alias] is
 * set; alignment moves a [name] into the FROM list under a generated alias.
 */
class UpdateStatement private constructor() : QueryNodeBase(), IStatement, IFromListOwner {
    constructor(
        name: LongName?,
        alias: ShortName?,
        fieldValues: List<SetExpressionsFieldValue>,
        fromList: List<IFromListItem>,
        where: IExpression?,
    ) : this() {
        // name and alias are stored as given. fromList may be empty in the name form, and its
        // items, like fieldValues, are appended to the lists their delegates supply.
        this.name = name
        this.alias = alias
        this.fieldValues.addAll(fieldValues)
        this.fromList.addAll(fromList)
        this.where = where
    }

    var name: LongName? by Property.Name
    var alias: ShortName? by Property.Alias
    val fieldValues: MutableList<SetExpressionsFieldValue> by Property.FieldValues
    override val fromList: MutableList<IFromListItem> by Property.FromList
    var where: IExpression? by Property.Where

    /** The columns written, once the statement is sliced into its database form. */
    var fieldEssences: List<DmlFieldEssence>? by Property.FieldEssences

    override val description: IQueryNodeDescription
        get() = Description

    override fun <R, P> accept(visitor: IQueryNodeVisitor<R, P>, param: P): R = visitor.visitUpdateStatement(this, param)

    object Property {
        val Name = DataProperty<LongName?>("name")
        val Alias = DataProperty<ShortName?>("alias")
        // SET items carry ExpressionPlace.Other, the same place as OFFSET and FETCH, rather than a
        // clause place of their own.
        val FieldValues = NodesProperty<SetExpressionsFieldValue>("fieldValues", expressionPlace = ExpressionPlace.Other)
        // FromList and Where use the same places and metadata as the matching UnionPart
        // properties.
        val FromList = NodesProperty<IFromListItem>("fromList", expressionPlace = ExpressionPlace.From)
        val Where = NodeProperty<IExpression?>("where", PredicatePropertyMetadata(), ExpressionPlace.Where)
        val FieldEssences = SecondaryDataProperty<List<DmlFieldEssence>?>("fieldEssences")
    }

    /**
     * Lists fieldEssences last, as the INSERT statements do.
     */
    companion object Description : QueryNodeDescriptionBase(
        Property.Name, Property.Alias, Property.FieldValues, Property.FromList, Property.Where, Property.FieldEssences,
    ) {
        override fun createBlank(): UpdateStatement = UpdateStatement()
    }
}
