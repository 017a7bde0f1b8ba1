/*
 * A field access node. baseExpression is a child expression yielding a structure, and field, a
 * StructuralTypeField kept as data, picks which of its fields the node yields. The node's nature
 * is VALUE.
 */
package com.e1c.g5.treesql.ast.expressions

import com.e1c.g5.datalayer.typemirrors.StructuralTypeField
import com.e1c.g5.treesql.ast.DataProperty
import com.e1c.g5.treesql.ast.ExpressionNature
import com.e1c.g5.treesql.ast.NodeProperty
import com.e1c.g5.treesql.ast.ValuePropertyMetadata
import com.e1c.g5.treesql.astprocessing.IQueryNodeVisitor

/**
 * The [field] of the structure [baseExpression] yields.
 */
class StructureFieldExpression private constructor() : ExpressionBase() {
    /**
     * For s.name, the base is the node for s, and field is the name field of s's structural type.
     */
    constructor(baseExpression: IExpression, field: StructuralTypeField) : this() {
        this.baseExpression = baseExpression
        this.field = field
    }

    var baseExpression: IExpression by Property.BaseExpression
    var field: StructuralTypeField by Property.Field

    override val description: IExpressionDescription
        get() = Description

    override fun <R, P> accept(visitor: IQueryNodeVisitor<R, P>, param: P): R = visitor.visitStructureFieldExpression(this, param)

    object Property {
        val BaseExpression = NodeProperty<IExpression>("baseExpression", ValuePropertyMetadata())
        val Field = DataProperty<StructuralTypeField>("field")
    }

    companion object Description : ExpressionDescriptionBase(ExpressionNature.VALUE, Property.BaseExpression, Property.Field) {
        override fun createBlank(): StructureFieldExpression = StructureFieldExpression()
    }
}
