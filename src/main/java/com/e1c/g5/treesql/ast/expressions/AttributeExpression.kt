/*
 * Represents access to a named attribute of a base expression: the base expression is its only
 * child, and the name and two flags are stored as data.
 */
package com.e1c.g5.treesql.ast.expressions

import com.e1c.g5.datalayer.misc.ShortName
import com.e1c.g5.treesql.ast.DataProperty
import com.e1c.g5.treesql.ast.ExpressionNature
import com.e1c.g5.treesql.ast.NodeProperty
import com.e1c.g5.treesql.ast.ValuePropertyMetadata
import com.e1c.g5.treesql.ast.misc.IResolvableNode
import com.e1c.g5.treesql.astprocessing.IQueryNodeVisitor

/**
 * `baseExpression.attribute`: an attribute reached through a reference or structure value.
 */
class AttributeExpression private constructor() : ExpressionBase(), IResolvableNode {
    /**
     * Both flags start false. As data properties they take part in equality, hashing and copying,
     * so two nodes with the same base and name but different flags are not equal.
     */
    constructor(baseExpression: IExpression, attribute: ShortName) : this() {
        this.baseExpression = baseExpression
        this.attribute = attribute
        this.synthetic = false
        this.resolved = false
    }

    var baseExpression: IExpression by Property.BaseExpression
    var attribute: ShortName by Property.Attribute
    override var synthetic: Boolean by Property.Synthetic
    override var resolved: Boolean by Property.Resolved

    override val description: IExpressionDescription
        get() = Description

    override fun <R, P> accept(visitor: IQueryNodeVisitor<R, P>, param: P): R = visitor.visitAttributeExpression(this, param)

    object Property {
        val BaseExpression = NodeProperty<IExpression>("baseExpression", ValuePropertyMetadata())
        val Attribute = DataProperty<ShortName>("attribute")
        val Synthetic = DataProperty<Boolean>("synthetic")
        val Resolved = DataProperty<Boolean>("resolved")
    }

    /**
     * The description lists the base expression first, so walks reach it before the data; the
     * three data properties add no children.
     */
    companion object Description : ExpressionDescriptionBase(
        ExpressionNature.VALUE, Property.BaseExpression, Property.Attribute, Property.Synthetic, Property.Resolved
    ) {
        override fun createBlank(): AttributeExpression = AttributeExpression()
    }
}
