/*
 * AST node for the InstantAdd call, holding the instant and duration operands as parameters 0 and
 * 1 and sharing the singleton Description companion.
 */
package com.e1c.g5.treesql.lang.functions.datetime

import com.e1c.g5.treesql.ast.expressions.FunctionExpression
import com.e1c.g5.treesql.ast.expressions.FunctionExpressionDescriptionBase
import com.e1c.g5.treesql.ast.expressions.IExpression
import com.e1c.g5.treesql.internal.lang.functions.SpecificFunctionExpressionBase

class InstantAddDurationFunctionExpression private constructor(
    description: Description
) : SpecificFunctionExpressionBase(description) {

    override val definition: InstantAddDurationFunction = InstantAddDurationFunction

    /**
     * The argument order puts the instant at index 0 and the duration at index 1, matching the
     * function's signature and compute.
     */
    constructor(instant: IExpression, duration: IExpression) : this(Description, mutableListOf(instant, duration))
    private constructor(description: Description, parameters: List<IExpression>) : this(description) { init(definition.name, parameters) }

    var instant: IExpression
        get() = parameters[0]
        set(value) {
            parameters[0] = value
        }

    var duration: IExpression
        get() = parameters[1]
        set(value) {
            parameters[1] = value
        }

    companion object Description : FunctionExpressionDescriptionBase() {
        /**
         * Creates a node through the primary constructor only, so no parameters are set by init
         * here.
         */
        override fun createBlank(): FunctionExpression = InstantAddDurationFunctionExpression(this)

    }
}
