/*
 * Represents a DBMS-level conversion of an operand to a target type as a value node. Only operand
 * is a child node. The target TypeMirror, its optional TypeDescriptor and the optional integer
 * style are plain data properties, and Description lists all four with the value nature.
 */
package com.e1c.g5.treesql.ast.expressions.dbms

import com.e1c.g5.datalayer.typemirrors.TypeDescriptor
import com.e1c.g5.datalayer.typemirrors.TypeMirror
import com.e1c.g5.treesql.ast.DataProperty
import com.e1c.g5.treesql.ast.ExpressionNature
import com.e1c.g5.treesql.ast.NodeProperty
import com.e1c.g5.treesql.ast.expressions.ExpressionBase
import com.e1c.g5.treesql.ast.expressions.ExpressionDescriptionBase
import com.e1c.g5.treesql.ast.expressions.IExpression
import com.e1c.g5.treesql.ast.expressions.IExpressionDescription
import com.e1c.g5.treesql.ast.expressions.OPERAND_METADATA
import com.e1c.g5.treesql.astprocessing.IQueryNodeVisitor

/**
 * The DBMS conversion of [operand] to a [type] with an optional [descriptor]; [style] is the DBMS
 * format code of the conversion, if any.
 */
class DbConvertExpression private constructor() : ExpressionBase() {
    /**
     * style defaults to null, meaning no format code; descriptor has no default and must be
     * passed, even when it is null.
     */
    constructor(operand: IExpression, type: TypeMirror, descriptor: TypeDescriptor?, style: Int? = null) : this() {
        this.operand = operand
        this.type = type
        this.descriptor = descriptor
        this.style = style
    }

    var operand: IExpression by Property.Operand
    var type: TypeMirror by Property.Type
    var descriptor: TypeDescriptor? by Property.Descriptor
    /**
     * style is a nullable Int, so a format code of zero is distinct from having no code.
     */
    var style: Int? by Property.Style

    override val description: IExpressionDescription
        get() = Description

    override fun <R, P> accept(visitor: IQueryNodeVisitor<R, P>, param: P): R = visitor.visitDbConvertExpression(this, param)

    object Property {
        // The operand uses OPERAND_METADATA, the same as the operands of the IN, IS NULL and REFS
        // checks.
        val Operand = NodeProperty<IExpression>("operand", OPERAND_METADATA)
        val Type = DataProperty<TypeMirror>("type")
        val Descriptor = DataProperty<TypeDescriptor?>("descriptor")
        val Style = DataProperty<Int?>("style")
    }

    companion object Description : ExpressionDescriptionBase(
        ExpressionNature.VALUE, Property.Operand, Property.Type, Property.Descriptor, Property.Style
    ) {
        override fun createBlank(): DbConvertExpression = DbConvertExpression()
    }
}
