/*
 * Represents one database column of a view field as a value expression node. It holds five things:
 * the table alias, the field, the column slot, the column essence and the field's domain type.
 * Each public property is stored through a delegate from the nested Property object. The same
 * delegates are handed to the Description companion, which lists them for the node's description
 * and makes blank instances through the private constructor. accept dispatches to
 * visitDbFieldExpression.
 */
package com.e1c.g5.treesql.ast.expressions.dbms.synthetic

import com.e1c.g5.datalayer.mapping.IDbFieldEssence
import com.e1c.g5.datalayer.misc.ShortName
import com.e1c.g5.datalayer.typemirrors.TypeMirrorDomain
import com.e1c.g5.datalayer.views.IField
import com.e1c.g5.treesql.ast.DataProperty
import com.e1c.g5.treesql.ast.ExpressionNature
import com.e1c.g5.treesql.ast.expressions.ExpressionBase
import com.e1c.g5.treesql.ast.expressions.ExpressionDescriptionBase
import com.e1c.g5.treesql.ast.expressions.IExpressionDescription
import com.e1c.g5.treesql.astprocessing.IQueryNodeVisitor

/**
 * One database column of a view field: the [slot] and [essence] of [field] of the table
 * [tableAlias]. [fieldTypeDomain] is the field's type in the domain type system.
 */
class DbFieldExpression private constructor() : ExpressionBase() {
    /**
     * Sets every property after the blank constructor has run. tableAlias may be null; the other
     * four must be given.
     */
    constructor(tableAlias: ShortName?, field: IField, slot: Int, essence: IDbFieldEssence, fieldTypeDomain: TypeMirrorDomain) : this() {
        this.tableAlias = tableAlias
        this.field = field
        this.slot = slot
        this.essence = essence
        this.fieldTypeDomain = fieldTypeDomain
    }

    var tableAlias: ShortName? by Property.TableAlias
    var field: IField by Property.Field
    var slot: Int by Property.Slot
    var essence: IDbFieldEssence by Property.Essence
    var fieldTypeDomain: TypeMirrorDomain by Property.FieldTypeDomain

    override val description: IExpressionDescription
        get() = Description

    override fun <R, P> accept(visitor: IQueryNodeVisitor<R, P>, param: P): R = visitor.visitDbFieldExpression(this, param)

    object Property {
        val TableAlias = DataProperty<ShortName?>("tableAlias")
        val Field = DataProperty<IField>("field")
        val Slot = DataProperty<Int>("slot")
        val Essence = DataProperty<IDbFieldEssence>("essence")
        val FieldTypeDomain = DataProperty<TypeMirrorDomain>("fieldTypeDomain")
    }

    /**
     * Description is the companion object, so the description getter and
     * DbFieldExpression.Description are the same object. createBlank returns a node on which the
     * private constructor has assigned nothing, to be filled in by whoever builds it.
     */
    companion object Description : ExpressionDescriptionBase(
        ExpressionNature.VALUE, Property.TableAlias, Property.Field, Property.Slot, Property.Essence, Property.FieldTypeDomain
    ) {
        override fun createBlank(): DbFieldExpression = DbFieldExpression()
    }
}
