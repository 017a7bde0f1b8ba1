/*
 * A range predicate node. It holds the tested value and both bounds as child nodes with
 * OPERAND_METADATA, so the length and precision of each are insignificant. It also carries a
 * validateType flag, and its nature is PREDICATE.
 */
package com.e1c.g5.treesql.ast.expressions.check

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
 * `check BETWEEN first AND second`; [validateType] is passed on to the comparisons it becomes.
 */
class BetweenExpression private constructor() : ExpressionBase() {
    /**
     * x BETWEEN 1 AND 5 maps to check = x, first = 1, second = 5. validateType defaults to false,
     * so no type check is asked for unless one is passed.
     */
    constructor(check: IExpression, first: IExpression, second: IExpression, validateType: Boolean = false) : this() {
        this.check = check
        this.first = first
        this.second = second
        this.validateType = validateType
    }

    var check: IExpression by Property.Check
    var first: IExpression by Property.First
    var second: IExpression by Property.Second
    var validateType: Boolean by Property.ValidateType

    override val description: IExpressionDescription
        get() = Description

    override fun <R, P> accept(visitor: IQueryNodeVisitor<R, P>, param: P): R = visitor.visitBetweenExpression(this, param)

    object Property {
        // All three operands share the metadata of comparison operands, as CompareExpression's
        // first and second do.
        val Check = NodeProperty<IExpression>("check", OPERAND_METADATA)
        val First = NodeProperty<IExpression>("first", OPERAND_METADATA)
        val Second = NodeProperty<IExpression>("second", OPERAND_METADATA)
        val ValidateType = DataProperty<Boolean>("validateType")
    }

    companion object Description : ExpressionDescriptionBase(
        ExpressionNature.PREDICATE, Property.Check, Property.First, Property.Second, Property.ValidateType
    ) {
        override fun createBlank(): BetweenExpression = BetweenExpression()
    }
}
