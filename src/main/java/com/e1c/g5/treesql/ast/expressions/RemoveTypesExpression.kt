/*
 * A narrowing node that wraps an operand and records, as a set of TypeMirror data, which types its
 * value cannot have. It is the counterpart of RestrictedTypesExpression, which records the one
 * type the value does have.
 */
package com.e1c.g5.treesql.ast.expressions

import com.e1c.g5.datalayer.typemirrors.TypeMirror
import com.e1c.g5.treesql.ast.DataProperty
import com.e1c.g5.treesql.ast.ExpressionNature
import com.e1c.g5.treesql.ast.NodeProperty
import com.e1c.g5.treesql.ast.ValuePropertyMetadata
import com.e1c.g5.treesql.astprocessing.IQueryNodeVisitor

/**
 * The value of [operand], known not to be of any of the [excludedTypes] (a smart cast).
 */
class RemoveTypesExpression private constructor() : ExpressionBase() {
    constructor(operand: IExpression, excludedTypes: Set<TypeMirror>) : this() {
        this.operand = operand
        // excludedTypes is a data property, so it holds TypeMirror values rather than child nodes;
        // operand is the only child of this node.
        this.excludedTypes = excludedTypes
    }

    var operand: IExpression by Property.Operand
    var excludedTypes: Set<TypeMirror> by Property.ExcludedTypes

    override val description: IExpressionDescription
        get() = Description

    override fun <R, P> accept(visitor: IQueryNodeVisitor<R, P>, param: P): R = visitor.visitRemoveTypesExpression(this, param)

    object Property {
        val Operand = NodeProperty<IExpression>("operand", ValuePropertyMetadata())
        val ExcludedTypes = DataProperty<Set<TypeMirror>>("excludedTypes")
    }

    /**
     * Nature VALUE: the node yields the operand's value, only with a narrower type.
     */
    companion object Description : ExpressionDescriptionBase(ExpressionNature.VALUE, Property.Operand, Property.ExcludedTypes) {
        override fun createBlank(): RemoveTypesExpression = RemoveTypesExpression()
    }
}
