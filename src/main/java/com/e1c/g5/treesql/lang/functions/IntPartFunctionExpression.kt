/*
 * Query-tree node for IntPartFunction with its single operand stored in parameters[0]. The public
 * constructor delegates to the private two-argument one, which calls init with IntPartFunction's
 * name. createBlank instead uses the one-argument private constructor, which skips init.
 */
package com.e1c.g5.treesql.lang.functions

import com.e1c.g5.treesql.ast.expressions.FunctionExpression
import com.e1c.g5.treesql.ast.expressions.FunctionExpressionDescriptionBase
import com.e1c.g5.treesql.ast.expressions.IExpression
import com.e1c.g5.treesql.internal.lang.functions.SpecificFunctionExpressionBase

class IntPartFunctionExpression private constructor(description: Description)
    : SpecificFunctionExpressionBase(description) {

    override val definition: IntPartFunction
        get() = IntPartFunction

    private constructor(description: Description, parameters: MutableList<IExpression>) : this(description) {
        init(definition.name, parameters)
    }

    constructor(operand: IExpression) : this(Description, mutableListOf(operand))

    /**
     * Операнд, для которого вычисляется целая часть
     */
    var operand: IExpression
        get() = parameters[0]
        set(value) {
            parameters[0] = value
        }

    class Description internal constructor(): FunctionExpressionDescriptionBase() {
        /**
         * Passes this description instance rather than the companion singleton.
         */
        override fun createBlank(): FunctionExpression = IntPartFunctionExpression(this)
    }

    companion object {
        @JvmField
        val Description = Description()
    }
}
