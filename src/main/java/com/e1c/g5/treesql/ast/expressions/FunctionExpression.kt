package com.e1c.g5.treesql.ast.expressions

import com.e1c.g5.datalayer.misc.ShortName
import com.e1c.g5.treesql.ast.DataProperty
import com.e1c.g5.treesql.ast.ExpressionNature
import com.e1c.g5.treesql.ast.NodesProperty
import com.e1c.g5.treesql.ast.ValuePropertyMetadata
import com.e1c.g5.treesql.ast.misc.IResolvableNode
import com.e1c.g5.treesql.astprocessing.IQueryNodeVisitor

/**
 * A call of a query function by [name]. [isExtensionCall] marks the `receiver.Function(...)` form,
 * whose receiver is the first of the [parameters]. Nodes of specific functions subclass it and
 * fill it through [init].
 */
open class FunctionExpression() : ExpressionBase(), IResolvableNode {
    /** A call of a function known by its name only. */
    constructor(name: ShortName, parameters: List<IExpression>, isExtensionCall: Boolean = false) : this() {
        // The init block has already run before this body, so the isExtensionCall assignment below
        // overrides its false.
        init(name, parameters)
        this.isExtensionCall = isExtensionCall
    }

    var name: ShortName by Property.Name
    var parameters: MutableList<IExpression> by Property.Parameters
    var isExtensionCall: Boolean by Property.IsExtensionCall
    override var synthetic: Boolean by Property.Synthetic
    override var resolved: Boolean by Property.Resolved

    /**
     * Runs for every constructor, including createBlank and subclasses. The three flags therefore
     * always start false rather than unset.
     */
    init {
        isExtensionCall = false
        synthetic = false
        resolved = false
    }

    override val description: IFunctionExpressionDescription
        get() = Description

    /**
     * Replaces the name but appends to the parameters, so calling it twice on one node accumulates
     * parameters.
     */
    protected fun init(name: ShortName, parameters: List<IExpression>) {
        this.name = name
        this.parameters.addAll(parameters)
    }

    override fun <R, P> accept(visitor: IQueryNodeVisitor<R, P>, param: P): R = visitor.visitFunctionExpression(this, param)

    object Property {
        val Name = DataProperty<ShortName>("name")
        val Parameters = NodesProperty<IExpression>("parameters", ValuePropertyMetadata())
        val IsExtensionCall = DataProperty<Boolean>("isExtensionCall")
        val Synthetic = DataProperty<Boolean>("synthetic")
        val Resolved = DataProperty<Boolean>("resolved")
    }

    /**
     * Subclasses provide their own description by extending FunctionExpressionDescriptionBase.
     */
    companion object Description : FunctionExpressionDescriptionBase() {
        override fun createBlank(): FunctionExpression = FunctionExpression()
    }
}

/**
 * The description of function call nodes; every function kind shares the properties of
 * [FunctionExpression].
 */
interface IFunctionExpressionDescription : IExpressionDescription {
    /**
     * Narrows the blank node to FunctionExpression, so code that fills it can set name and
     * parameters.
     */
    override fun createBlank(): FunctionExpression
}

/**
 * Every function kind gets the same five properties. Only the nature differs, VALUE unless a
 * subclass passes PREDICATE.
 */
abstract class FunctionExpressionDescriptionBase(nature: ExpressionNature = ExpressionNature.VALUE) :
    ExpressionDescriptionBase(
        nature,
        FunctionExpression.Property.Name,
        FunctionExpression.Property.Parameters,
        FunctionExpression.Property.IsExtensionCall,
        FunctionExpression.Property.Synthetic,
        FunctionExpression.Property.Resolved
    ),
    IFunctionExpressionDescription
