/*
 * A CAST node. The operand is a child node, while the target TypeMirror and the optional
 * TypeDescriptor are plain data properties. The public constructor fills all three, createBlank
 * gives an empty node, and the node's nature is VALUE.
 */
package com.e1c.g5.treesql.ast.expressions

import com.e1c.g5.datalayer.typemirrors.TypeDescriptor
import com.e1c.g5.datalayer.typemirrors.TypeMirror
import com.e1c.g5.treesql.ast.DataProperty
import com.e1c.g5.treesql.ast.ExpressionNature
import com.e1c.g5.treesql.ast.NodeProperty
import com.e1c.g5.treesql.astprocessing.IQueryNodeVisitor

/**
 * `CAST(operand AS type(descriptor))`; the descriptor (length, precision) is optional.
 */
class CastExpression private constructor() : ExpressionBase() {
    constructor(operand: IExpression, type: TypeMirror, typeDescriptor: TypeDescriptor?) : this() {
        this.operand = operand
        this.type = type
        this.typeDescriptor = typeDescriptor
    }

    var operand: IExpression by Property.Operand
    var type: TypeMirror by Property.Type
    var typeDescriptor: TypeDescriptor? by Property.TypeDescriptor

    override val description: IExpressionDescription
        get() = Description

    override fun <R, P> accept(visitor: IQueryNodeVisitor<R, P>, param: P): R = visitor.visitCastExpression(this, param)

    object Property {
        // The operand uses OPERAND_METADATA, so the operand's own length or precision is marked
        // insignificant here.
        val Operand = NodeProperty<IExpression>("operand", OPERAND_METADATA)
        val Type = DataProperty<TypeMirror>("type")
        val TypeDescriptor = DataProperty<TypeDescriptor?>("typeDescriptor")
    }

    companion object Description : ExpressionDescriptionBase(ExpressionNature.VALUE, Property.Operand, Property.Type, Property.TypeDescriptor) {
        override fun createBlank(): CastExpression = CastExpression()
    }
}
