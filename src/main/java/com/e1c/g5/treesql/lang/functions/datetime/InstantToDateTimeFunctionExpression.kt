/*
 * Tree node for the two-argument instant-to-date-time call, tied to InstantToDateTimeFunction. Its
 * arguments are exposed as operand at index 0 and timeZone at index 1, and both are read and
 * written through the inherited parameters list.
 */
package com.e1c.g5.treesql.lang.functions.datetime

import com.e1c.g5.treesql.ast.expressions.FunctionExpression
import com.e1c.g5.treesql.ast.expressions.FunctionExpressionDescriptionBase
import com.e1c.g5.treesql.ast.expressions.IExpression
import com.e1c.g5.treesql.ast.expressions.IFunctionExpressionDescription
import com.e1c.g5.treesql.internal.lang.functions.SpecificFunctionExpressionBase

class InstantToDateTimeFunctionExpression private constructor(
    description: Description
)
    : SpecificFunctionExpressionBase(description)
{
    override val definition get() = InstantToDateTimeFunction

    /**
     * The description must be this class's Description, or the cast throws. Operand and zone go
     * into a mutable list in that order, and init registers that list under the function's name.
     */
    constructor(
        description: IFunctionExpressionDescription,
        operand: IExpression,
        timeZone: IExpression
    ) : this(description as Description, mutableListOf(operand, timeZone))

    private constructor(description: Description, parameters: List<IExpression>) : this(description) {
        init(definition.name, parameters)
    }

    var operand: IExpression
        get() = parameters[0]
        set(value) { parameters[0] = value }

    var timeZone: IExpression
        get() = parameters[1]
        set(value) { parameters[1] = value }

    companion object {
        @JvmField
        val Description = Description()
    }

    /**
     * createBlank builds a node through the description-only constructor, so that node gets no
     * parameters from it.
     */
    class Description internal constructor() : FunctionExpressionDescriptionBase() {
        override fun createBlank(): FunctionExpression {
            return InstantToDateTimeFunctionExpression(this)
        }
    }
}
