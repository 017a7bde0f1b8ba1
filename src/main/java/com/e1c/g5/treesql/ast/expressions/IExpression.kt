package com.e1c.g5.treesql.ast.expressions

import com.e1c.g5.datalayer.typemirrors.TypeMirrorDomain
import com.e1c.g5.treesql.ast.ExpressionNature
import com.e1c.g5.treesql.ast.IQueryNode
import com.e1c.g5.treesql.ast.IQueryNodeDescription
import com.e1c.g5.treesql.ast.IQueryNodeProperty
import com.e1c.g5.treesql.ast.QueryNodeBase
import com.e1c.g5.treesql.ast.QueryNodeDescriptionBase
import com.e1c.g5.treesql.ast.SecondaryDataProperty

/**
 * A node that yields a value or a predicate.
 */
interface IExpression : IQueryNode {
    /**
     * Narrows the description so every expression exposes its nature.
     */
    override val description: IExpressionDescription

    /** The type worked out for this expression, kept as secondary data; null until calculated. */
    var typeDomain: TypeMirrorDomain?
}

/**
 * The description of an expression kind; [nature] tells whether it yields a value or a predicate.
 */
interface IExpressionDescription : IQueryNodeDescription {
    val nature: ExpressionNature

    /**
     * Narrows the blank node to an expression.
     */
    override fun createBlank(): IExpression
}

/**
 * Description base of expression kinds: the given properties are followed by the shared
 * secondary [TypeDomain] property.
 */
abstract class ExpressionDescriptionBase(
    override val nature: ExpressionNature,
    vararg properties: IQueryNodeProperty
) : QueryNodeDescriptionBase(*properties, TypeDomain), IExpressionDescription {
    /**
     * One shared instance, appended after the given properties in every expression description.
     * Every expression kind thus carries its type under the same property.
     */
    companion object {
        val TypeDomain = SecondaryDataProperty<TypeMirrorDomain?>("typeDomain")
    }
}

/**
 * Base of expression node classes.
 */
abstract class ExpressionBase : QueryNodeBase(), IExpression {
    abstract override val description: IExpressionDescription

    /**
     * Reads and writes the slot of the shared TypeDomain property, the same for every expression
     * class.
     */
    override var typeDomain: TypeMirrorDomain? by ExpressionDescriptionBase.TypeDomain
}
