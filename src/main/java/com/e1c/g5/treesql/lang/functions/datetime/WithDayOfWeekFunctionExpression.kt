/*
 * Represents a call of the week-day function in the expression tree, storing its arguments
 * positionally as operand, day value and an optional beginning of week. The list holds two or
 * three entries, and the typed properties read and rewrite those positions directly. The companion
 * Description creates blank nodes through the constructor that does not initialize parameters.
 */
package com.e1c.g5.treesql.lang.functions.datetime

import com.e1c.g5.treesql.ast.expressions.FunctionExpression
import com.e1c.g5.treesql.ast.expressions.FunctionExpressionDescriptionBase
import com.e1c.g5.treesql.ast.expressions.IExpression
import com.e1c.g5.treesql.ast.expressions.IFunctionExpressionDescription
import com.e1c.g5.treesql.internal.lang.functions.SpecificFunctionExpressionBase

// Expression node of the СДнемНедели function.
internal class WithDayOfWeekFunctionExpression private constructor(
    description: Description,
) : SpecificFunctionExpressionBase(description) {

    private constructor(description: Description, parameters: MutableList<IExpression>) :
        this(description) { super.init(definition.name, parameters) }

    /**
     * The description is cast to Description, so passing any other description throws
     * ClassCastException. A null beginOfWeek gives a two-element list.
     */
    constructor(
        description: IFunctionExpressionDescription,
        operand: IExpression,
        value: IExpression,
        beginOfWeek: IExpression? = null,
    ) : this(
        description as Description,
        (if (beginOfWeek == null) mutableListOf(operand, value) else mutableListOf(operand, value, beginOfWeek)),
    )

    override val definition: WithDayOfWeekFunction
        get() = WithDayOfWeekFunction

    var operand: IExpression
        get() = parameters[0]
        set(value) { parameters[0] = value }

    var value: IExpression
        get() = parameters[1]
        set(value) { parameters[1] = value }

    var beginOfWeek: IExpression?
        get() = parameters.getOrNull(2)
        set(value) {
            // Setting null drops the third entry only when it exists. Setting a value appends it
            // when the list holds two entries and otherwise replaces position 2, keeping the list
            // at two or three entries.
            if (value == null) {
                if (parameters.size == 3) parameters.removeLast()
            } else {
                if (parameters.size == 2) parameters.add(value) else parameters[2] = value
            }
        }

    companion object Description : FunctionExpressionDescriptionBase() {
        /**
         * Uses the single-argument constructor, which skips init, so the parameter list is not
         * filled here.
         */
        override fun createBlank(): FunctionExpression {
            return WithDayOfWeekFunctionExpression(this)
        }
    }
}
