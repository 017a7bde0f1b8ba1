/*
 * Represents `check [NOT] MATCHES pattern` as a predicate node and defines
 * STRING_OPERAND_METADATA, the metadata given to its two string operands. Both check and pattern
 * are child nodes held by NodeProperty, while the negation flag is plain data. Description lists
 * the three properties with the predicate nature, and createBlank builds an unassigned instance
 * through the private constructor.
 */
package com.e1c.g5.treesql.ast.expressions.check

import com.e1c.g5.datalayer.typemirrors.PrimitiveTypeNature
import com.e1c.g5.treesql.ast.DataProperty
import com.e1c.g5.treesql.ast.ExpressionNature
import com.e1c.g5.treesql.ast.NodeProperty
import com.e1c.g5.treesql.ast.TypeDescriptorSignificance
import com.e1c.g5.treesql.ast.ValuePropertyMetadata
import com.e1c.g5.treesql.ast.expressions.ExpressionBase
import com.e1c.g5.treesql.ast.expressions.ExpressionDescriptionBase
import com.e1c.g5.treesql.ast.expressions.IExpression
import com.e1c.g5.treesql.ast.expressions.IExpressionDescription
import com.e1c.g5.treesql.astprocessing.IQueryNodeVisitor

/**
 * `check [NOT] MATCHES pattern`: the string matches a regular expression.
 */
class MatchesExpression private constructor() : ExpressionBase() {
    constructor(check: IExpression, pattern: IExpression, not: Boolean = false) : this() {
        this.check = check
        this.pattern = pattern
        this.not = not
    }

    var check: IExpression by Property.Check
    var pattern: IExpression by Property.Pattern
    var not: Boolean by Property.Not

    override val description: IExpressionDescription
        get() = Description

    override fun <R, P> accept(visitor: IQueryNodeVisitor<R, P>, param: P): R = visitor.visitMatchesExpression(this, param)

    object Property {
        // Unlike the IN and IS NULL checks, both operands use STRING_OPERAND_METADATA rather than
        // OPERAND_METADATA. It is defined at the end of this file and also used by LikeExpression
        // in the same package. It names the String and Null primitive natures and marks the type
        // descriptor as insignificant. The pattern is held as an expression node rather than as a
        // string.
        val Check = NodeProperty<IExpression>("check", STRING_OPERAND_METADATA)
        val Pattern = NodeProperty<IExpression>("pattern", STRING_OPERAND_METADATA)
        val Not = DataProperty<Boolean>("not")
    }

    companion object Description : ExpressionDescriptionBase(ExpressionNature.PREDICATE, Property.Check, Property.Pattern, Property.Not) {
        override fun createBlank(): MatchesExpression = MatchesExpression()
    }
}

/** A string operand of a pattern check. */
internal val STRING_OPERAND_METADATA = ValuePropertyMetadata(
    setOf(PrimitiveTypeNature.String, PrimitiveTypeNature.Null), TypeDescriptorSignificance.INSIGNIFICANT
)
