/*
 * Holds two value nodes whose result comes from a Kotlin function stored in the tree rather than
 * from SQL text. ComposeExpression applies a one-argument function to a single operand, and
 * DbArbitraryDmfFunctionExpression applies a list-taking function to a list of arguments. In both,
 * the function, name and result type are plain data and only the operands are child nodes. Each
 * Description lists the properties in constructor order.
 */
package com.e1c.g5.treesql.ast.expressions.dbms.synthetic

import com.e1c.g5.datalayer.typemirrors.TypeMirrorDomain
import com.e1c.g5.treesql.ast.DataProperty
import com.e1c.g5.treesql.ast.ExpressionNature
import com.e1c.g5.treesql.ast.NodeProperty
import com.e1c.g5.treesql.ast.NodesProperty
import com.e1c.g5.treesql.ast.ValuePropertyMetadata
import com.e1c.g5.treesql.ast.expressions.ExpressionBase
import com.e1c.g5.treesql.ast.expressions.ExpressionDescriptionBase
import com.e1c.g5.treesql.ast.expressions.IExpression
import com.e1c.g5.treesql.ast.expressions.IExpressionDescription
import com.e1c.g5.treesql.astprocessing.IQueryNodeVisitor

/**
 * [function] applied by the library to the value of [operand]; the result is of [resultType].
 * [name] names the function in texts.
 */
class ComposeExpression private constructor() : ExpressionBase() {
    /**
     * The function takes the operand's value as Any? and may return null; resultType declares the
     * TypeMirrorDomain of its result.
     */
    constructor(function: (Any?) -> Any?, name: String, operand: IExpression, resultType: TypeMirrorDomain) : this() {
        this.function = function
        this.name = name
        this.operand = operand
        this.resultType = resultType
    }

    /**
     * Storing a lambda as a data property means the node carries executable behaviour, not just a
     * description; name is what stands for it in texts.
     */
    var function: (Any?) -> Any? by Property.Function
    var name: String by Property.Name
    var operand: IExpression by Property.Operand
    var resultType: TypeMirrorDomain by Property.ResultType

    override val description: IExpressionDescription
        get() = Description

    override fun <R, P> accept(visitor: IQueryNodeVisitor<R, P>, param: P): R = visitor.visitComposeExpression(this, param)

    object Property {
        val Function = DataProperty<(Any?) -> Any?>("function")
        val Name = DataProperty<String>("name")
        val Operand = NodeProperty<IExpression>("operand", ValuePropertyMetadata())
        val ResultType = DataProperty<TypeMirrorDomain>("resultType")
    }

    companion object Description : ExpressionDescriptionBase(
        ExpressionNature.VALUE, Property.Function, Property.Name, Property.Operand, Property.ResultType
    ) {
        override fun createBlank(): ComposeExpression = ComposeExpression()
    }
}

/**
 * [function] applied by the library to the values of [arguments]; the result is of [resultType].
 * [name] names the function in texts.
 */
class DbArbitraryDmfFunctionExpression private constructor() : ExpressionBase() {
    /**
     * The parameter order differs from ComposeExpression: name comes before function here. The
     * arguments are appended to the property's list, and the function receives the argument values
     * as a single List<Any?>.
     */
    constructor(name: String, function: (List<Any?>) -> Any?, arguments: List<IExpression>, resultType: TypeMirrorDomain) : this() {
        this.name = name
        this.function = function
        this.arguments.addAll(arguments)
        this.resultType = resultType
    }

    var name: String by Property.Name
    var function: (List<Any?>) -> Any? by Property.Function
    /**
     * A val list, edited in place rather than replaced.
     */
    val arguments: MutableList<IExpression> by Property.Arguments
    var resultType: TypeMirrorDomain by Property.ResultType

    override val description: IExpressionDescription
        get() = Description

    override fun <R, P> accept(visitor: IQueryNodeVisitor<R, P>, param: P): R = visitor.visitDbArbitraryDmfFunctionExpression(this, param)

    object Property {
        val Name = DataProperty<String>("name")
        val Function = DataProperty<(List<Any?>) -> Any?>("function")
        // Arguments have default ValuePropertyMetadata, as ComposeExpression's operand does.
        val Arguments = NodesProperty<IExpression>("arguments", ValuePropertyMetadata())
        val ResultType = DataProperty<TypeMirrorDomain>("resultType")
    }

    companion object Description : ExpressionDescriptionBase(
        ExpressionNature.VALUE, Property.Name, Property.Function, Property.Arguments, Property.ResultType
    ) {
        override fun createBlank(): DbArbitraryDmfFunctionExpression = DbArbitraryDmfFunctionExpression()
    }
}
