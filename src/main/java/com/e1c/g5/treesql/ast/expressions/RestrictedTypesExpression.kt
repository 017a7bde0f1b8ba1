/*
 * A narrowing node that pairs an operand child with a single TypeMirror, kept as data under the
 * name types, that the operand's value is known to have. The node's nature is VALUE.
 */
package com.e1c.g5.treesql.ast.expressions

import com.e1c.g5.datalayer.typemirrors.TypeMirror
import com.e1c.g5.treesql.ast.DataProperty
import com.e1c.g5.treesql.ast.ExpressionNature
import com.e1c.g5.treesql.ast.NodeProperty
import com.e1c.g5.treesql.ast.ValuePropertyMetadata
import com.e1c.g5.treesql.astprocessing.IQueryNodeVisitor

/**
 * The value of [operand], known to be of the type [types] (a smart cast).
 */
class RestrictedTypesExpression private constructor() : ExpressionBase() {
    /**
     * Unlike RemoveTypesExpression, which takes a set of types to exclude, this takes exactly one
     * TypeMirror to keep.
     */
    constructor(operand: IExpression, types: TypeMirror) : this() {
        this.operand = operand
        this.types = types
    }

    var operand: IExpression by Property.Operand
    var types: TypeMirror by Property.Types

    override val description: IExpressionDescription
        get() = Description

    override fun <R, P> accept(visitor: IQueryNodeVisitor<R, P>, param: P): R = visitor.visitRestrictedTypesExpression(this, param)

    object Property {
        val Operand = NodeProperty<IExpression>("operand", ValuePropertyMetadata())
        val Types = DataProperty<TypeMirror>("types")
    }

    companion object Description : ExpressionDescriptionBase(ExpressionNature.VALUE, Property.Operand, Property.Types) {
        override fun createBlank(): RestrictedTypesExpression = RestrictedTypesExpression()
    }
}
