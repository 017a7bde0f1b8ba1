/*
 * Models the two INSERT forms as query tree nodes that share the IInsertStatement contract of
 * target name, field list and written columns. InsertValuesStatement holds one
 * ExpressionInsertValue child per field, while InsertSelectStatement takes its rows from a nested
 * SelectStatement. Every node class here follows one pattern: a private no-argument constructor
 * used by createBlank of its Description companion, a public constructor that fills the
 * properties, properties stored through the delegate objects of its Property object, and accept
 * dispatching to the visitor method for that class. DmlFieldEssence pairs a target field with a
 * slot essence and is attached through fieldEssences.
 */
package com.e1c.g5.treesql.ast.statements

import com.e1c.g5.datalayer.mapping.SlotEssence
import com.e1c.g5.datalayer.misc.LongName
import com.e1c.g5.datalayer.misc.ShortName
import com.e1c.g5.datalayer.views.IField
import com.e1c.g5.treesql.ast.DataProperty
import com.e1c.g5.treesql.ast.IQueryNodeDescription
import com.e1c.g5.treesql.ast.NodeProperty
import com.e1c.g5.treesql.ast.NodesProperty
import com.e1c.g5.treesql.ast.QueryNodeBase
import com.e1c.g5.treesql.ast.QueryNodeDescriptionBase
import com.e1c.g5.treesql.ast.SecondaryDataProperty
import com.e1c.g5.treesql.ast.TypeDescriptorSignificance
import com.e1c.g5.treesql.ast.ValuePropertyMetadata
import com.e1c.g5.treesql.ast.expressions.IExpression
import com.e1c.g5.treesql.astprocessing.IQueryNodeVisitor

/** A database column written by INSERT or UPDATE: a slot essence of a field of the target table. */
class DmlFieldEssence(val field: IField, val slotEssence: SlotEssence)

/** `INSERT INTO name (fields) ...`. */
interface IInsertStatement : IStatement {
    /**
     * Target table; both implementations store it as a DataProperty, as plain data rather than a
     * child node.
     */
    val name: LongName
    val fields: MutableList<ShortName>

    /** The columns written, once the statement is sliced into its database form. */
    var fieldEssences: List<DmlFieldEssence>?
}

/** The value of a field to insert, in a VALUES list. */
class ExpressionInsertValue private constructor() : QueryNodeBase() {
    /**
     * Public constructor; the private no-argument one is kept for Description.createBlank, which
     * builds the node before any expression is assigned.
     */
    constructor(expression: IExpression) : this() {
        this.expression = expression
    }

    var expression: IExpression by Property.Expression

    override val description: IQueryNodeDescription
        get() = Description

    override fun <R, P> accept(visitor: IQueryNodeVisitor<R, P>, param: P): R = visitor.visitExpressionInsertValue(this, param)

    object Property {
        // The value child gets a SIGNIFICANT type descriptor, the same metadata that
        // ExpressionSelectListItem and SetExpressionsFieldValue give their value expressions.
        val Expression = NodeProperty<IExpression>(
            "expression", ValuePropertyMetadata(typeDescriptorSignificance = TypeDescriptorSignificance.SIGNIFICANT)
        )
    }

    companion object Description : QueryNodeDescriptionBase(Property.Expression) {
        override fun createBlank(): ExpressionInsertValue = ExpressionInsertValue()
    }
}

/** `INSERT INTO name (fields) VALUES (values)`: one value per field, in the same order. */
class InsertValuesStatement private constructor() : QueryNodeBase(), IInsertStatement {
    /**
     * fields is copied with toMutableList, so later changes to the caller's list do not reach the
     * node. values is a val with no setter, so the items are appended to the list its
     * NodesProperty delegate supplies instead of being assigned.
     */
    constructor(name: LongName, fields: List<ShortName>, values: List<ExpressionInsertValue>) : this() {
        this.name = name
        this.fields = fields.toMutableList()
        this.values.addAll(values)
    }

    override var name: LongName by Property.Name
    override var fields: MutableList<ShortName> by Property.Fields
    val values: MutableList<ExpressionInsertValue> by Property.Values
    override var fieldEssences: List<DmlFieldEssence>? by Property.FieldEssences

    override val description: IQueryNodeDescription
        get() = Description

    override fun <R, P> accept(visitor: IQueryNodeVisitor<R, P>, param: P): R = visitor.visitInsertValuesStatement(this, param)

    object Property {
        val Name = DataProperty<LongName>("name")
        val Fields = DataProperty<MutableList<ShortName>>("fields")
        val Values = NodesProperty<ExpressionInsertValue>("values")
        val FieldEssences = SecondaryDataProperty<List<DmlFieldEssence>?>("fieldEssences")
    }

    /**
     * Lists all four properties in constructor order; createBlank returns an instance built by the
     * private constructor, which assigns none of them.
     */
    companion object Description : QueryNodeDescriptionBase(Property.Name, Property.Fields, Property.Values, Property.FieldEssences) {
        override fun createBlank(): InsertValuesStatement = InsertValuesStatement()
    }
}

/** `INSERT INTO name (fields) SELECT ...`: select column i goes to field i. */
class InsertSelectStatement private constructor() : QueryNodeBase(), IInsertStatement {
    /**
     * Like the VALUES form, copies fields into a new list, while the select is stored as a single
     * child node.
     */
    constructor(name: LongName, fields: List<ShortName>, select: SelectStatement) : this() {
        this.name = name
        this.fields = fields.toMutableList()
        this.select = select
    }

    override var name: LongName by Property.Name
    override var fields: MutableList<ShortName> by Property.Fields
    var select: SelectStatement by Property.Select
    override var fieldEssences: List<DmlFieldEssence>? by Property.FieldEssences

    override val description: IQueryNodeDescription
        get() = Description

    override fun <R, P> accept(visitor: IQueryNodeVisitor<R, P>, param: P): R = visitor.visitInsertSelectStatement(this, param)

    object Property {
        val Name = DataProperty<LongName>("name")
        val Fields = DataProperty<MutableList<ShortName>>("fields")
        val Select = NodeProperty<SelectStatement>("select")
        val FieldEssences = SecondaryDataProperty<List<DmlFieldEssence>?>("fieldEssences")
    }

    companion object Description : QueryNodeDescriptionBase(Property.Name, Property.Fields, Property.Select, Property.FieldEssences) {
        override fun createBlank(): InsertSelectStatement = InsertSelectStatement()
    }
}
