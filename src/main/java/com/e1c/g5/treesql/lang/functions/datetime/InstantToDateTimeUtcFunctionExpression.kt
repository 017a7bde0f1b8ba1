/*
 * Tree node for the one-argument UTC conversion, tied to InstantToDateTimeUtcFunction.
 * InstantToDateTimeFunction.optimize creates it with this Description. Its only argument, the
 * instant, is exposed as operand at index 0 of the inherited parameters list.
 */
package com.e1c.g5.treesql.lang.functions.datetime

import com.e1c.g5.treesql.ast.expressions.FunctionExpression
import com.e1c.g5.treesql.ast.expressions.FunctionExpressionDescriptionBase
import com.e1c.g5.treesql.ast.expressions.IExpression
import com.e1c.g5.treesql.ast.expressions.IFunctionExpressionDescription
import com.e1c.g5.treesql.internal.lang.functions.SpecificFunctionExpressionBase

class InstantToDateTimeUtcFunctionExpression private constructor(
    description: Description
)
    : SpecificFunctionExpressionBase(description)
{
    override val definition get() = InstantToDateTimeUtcFunction

    /**
     * The description must be this class's Description, or the cast throws. The operand is placed
     * in a single-element mutable list, which init registers under the function's name.
     */
    constructor(
        description: IFunctionExpressionDescription,
        operand: IExpression
    ) : this(description as Description, mutableListOf(operand))

    private constructor(description: Description, parameters: List<IExpression>) : this(description) {
        init(definition.name, parameters)
    }

    var operand: IExpression
        get() = parameters[0]
        set(value) { parameters[0] = value }

    companion object {
        @JvmField
        val Description = Description()
    }

    /**
     * createBlank builds a node through the description-only constructor, so that node gets no
     * operand from it.
     */
    class Description internal constructor() : FunctionExpressionDescriptionBase() {
        override fun createBlank(): FunctionExpression {
            return InstantToDateTimeUtcFunctionExpression(this)
        }
    }
}
