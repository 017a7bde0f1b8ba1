/*
 * Represents, in the mssql package, a value node yielding the character for a Unicode code given
 * by one child expression, operand, which has default ValuePropertyMetadata.
 */
package com.e1c.g5.treesql.ast.expressions.dbms.mssql

import com.e1c.g5.treesql.ast.ExpressionNature
import com.e1c.g5.treesql.ast.NodeProperty
import com.e1c.g5.treesql.ast.ValuePropertyMetadata
import com.e1c.g5.treesql.ast.expressions.ExpressionBase
import com.e1c.g5.treesql.ast.expressions.ExpressionDescriptionBase
import com.e1c.g5.treesql.ast.expressions.IExpression
import com.e1c.g5.treesql.ast.expressions.IExpressionDescription
import com.e1c.g5.treesql.astprocessing.IQueryNodeVisitor

/**
 * The character with the Unicode code [operand].
 */
class DbNCharExpression private constructor() : ExpressionBase() {
    /**
     * The code is an expression rather than an Int, so it may be computed; for example, an operand
     * yielding 65 stands for the character A.
     */
    constructor(operand: IExpression) : this() {
        this.operand = operand
    }

    var operand: IExpression by Property.Operand

    override val description: IExpressionDescription
        get() = Description

    override fun <R, P> accept(visitor: IQueryNodeVisitor<R, P>, param: P): R = visitor.visitDbNCharExpression(this, param)

    object Property {
        // Unlike DbConvertExpression, the operand uses default metadata, not OPERAND_METADATA.
        val Operand = NodeProperty<IExpression>("operand", ValuePropertyMetadata())
    }

    companion object Description : ExpressionDescriptionBase(ExpressionNature.VALUE, Property.Operand) {
        override fun createBlank(): DbNCharExpression = DbNCharExpression()
    }
}
