/*
 * Defines the comparison predicate node and its six operators. Also defines OPERAND_METADATA, the
 * shared metadata that this and other expression kinds put on operands whose length or precision
 * does not matter. The public constructor renames its arguments onto fields: left becomes first,
 * right becomes second and typeCheck becomes validateType. resolved and synthetic come from
 * IResolvableNode and, like the other fields, are stored through Property delegates.
 */
package com.e1c.g5.treesql.ast.expressions

import com.e1c.g5.treesql.ast.DataProperty
import com.e1c.g5.treesql.ast.ExpressionNature
import com.e1c.g5.treesql.ast.NodeProperty
import com.e1c.g5.treesql.ast.TypeDescriptorSignificance
import com.e1c.g5.treesql.ast.ValuePropertyMetadata
import com.e1c.g5.treesql.ast.misc.IResolvableNode
import com.e1c.g5.treesql.astprocessing.IQueryNodeVisitor

enum class CompareOperator { EQ, NOT_EQ, LESS, LESS_OR_EQ, GREATER, GREATER_OR_EQ }

/**
 * `first operator second`. [validateType] asks to check that the operand types can be compared.
 */
class CompareExpression private constructor() : ExpressionBase(), IResolvableNode {
    /**
     * All three flags default to false, so CompareExpression(EQ, a, b) is an unchecked,
     * unresolved, non-synthetic a = b.
     */
    constructor(
        operator: CompareOperator,
        left: IExpression,
        right: IExpression,
        typeCheck: Boolean = false,
        resolved: Boolean = false,
        synthetic: Boolean = false
    ) : this() {
        this.operator = operator
        this.first = left
        this.second = right
        this.validateType = typeCheck
        this.resolved = resolved
        this.synthetic = synthetic
    }

    var operator: CompareOperator by Property.Operator
    var first: IExpression by Property.First
    var second: IExpression by Property.Second
    var validateType: Boolean by Property.ValidateType
    override var resolved: Boolean by Property.Resolved
    override var synthetic: Boolean by Property.Synthetic

    override val description: IExpressionDescription
        get() = Description

    /**
     * The visitor's visitCompareExpression receives this node, and its result is returned as is.
     */
    override fun <R, P> accept(visitor: IQueryNodeVisitor<R, P>, param: P): R = visitor.visitCompareExpression(this, param)

    object Property {
        val Operator = DataProperty<CompareOperator>("operator")
        val First = NodeProperty<IExpression>("first", OPERAND_METADATA)
        val Second = NodeProperty<IExpression>("second", OPERAND_METADATA)
        val ValidateType = DataProperty<Boolean>("validateType")
        val Resolved = DataProperty<Boolean>("resolved")
        val Synthetic = DataProperty<Boolean>("synthetic")
    }

    /**
     * The nature PREDICATE marks a comparison as a condition rather than a value; the listed
     * properties are followed by the shared typeDomain.
     */
    companion object Description : ExpressionDescriptionBase(
        ExpressionNature.PREDICATE,
        Property.Operator, Property.First, Property.Second, Property.ValidateType, Property.Resolved, Property.Synthetic
    ) {
        override fun createBlank(): CompareExpression = CompareExpression()
    }
}

/** An operand whose value is only tested, so its length or precision does not matter. */
internal val OPERAND_METADATA = ValuePropertyMetadata(typeDescriptorSignificance = TypeDescriptorSignificance.INSIGNIFICANT)
