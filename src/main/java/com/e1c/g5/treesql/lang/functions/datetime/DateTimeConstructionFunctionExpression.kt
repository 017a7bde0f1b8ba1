/*
 * Typed AST node for a call to the date-time construction function, exposing its seven arguments
 * as named properties over the base class's positional parameter list. The companion Description
 * is passed to the base constructor and makes blank nodes through the private no-argument
 * constructor. The public constructor fills the list in year-to-nanosecond order and registers it
 * under DateTimeConstructionFunction's name.
 */
package com.e1c.g5.treesql.lang.functions.datetime

import com.e1c.g5.treesql.ast.expressions.FunctionExpression
import com.e1c.g5.treesql.ast.expressions.FunctionExpressionDescriptionBase
import com.e1c.g5.treesql.ast.expressions.IExpression
import com.e1c.g5.treesql.internal.lang.functions.SpecificFunctionExpressionBase
import com.e1c.g5.treesql.internal.lang.functions.TreeSqlFunction

/**
 * Creates a node without arguments; within this class only createBlank calls it directly.
 */
class DateTimeConstructionFunctionExpression private constructor() :
    SpecificFunctionExpressionBase(DateTimeConstructionFunctionExpression) {

    override val definition: TreeSqlFunction
        get() = DateTimeConstructionFunction

    /**
     * init stores the list under the function's name, so the node and its definition report the
     * same name.
     */
    private constructor(parameters: List<IExpression>) : this() {
        super.init(DateTimeConstructionFunction.name, parameters)
    }

    /**
     * Arguments are stored in the same order as the function's parameter declarations, so index 0
     * holds year and index 6 holds nano.
     */
    constructor(
        year: IExpression,
        month: IExpression,
        day: IExpression,
        hour: IExpression,
        minute: IExpression,
        second: IExpression,
        nano: IExpression
    ) : this(mutableListOf(year, month, day, hour, minute, second, nano))

    /**
     * Each property reads and writes one fixed index of parameters. Setting a property replaces
     * that argument in place and does not call init again.
     */
    var year: IExpression
        get() = super.parameters[0]
        set(value) {
            super.parameters[0] = value
        }

    var month: IExpression
        get() = super.parameters[1]
        set(value) {
            super.parameters[1] = value
        }
    var day: IExpression
        get() = super.parameters[2]
        set(value) {
            super.parameters[2] = value
        }

    var hour: IExpression
        get() = super.parameters[3]
        set(value) {
            super.parameters[3] = value
        }

    var minute: IExpression
        get() = super.parameters[4]
        set(value) {
            super.parameters[4] = value
        }

    var second: IExpression
        get() = super.parameters[5]
        set(value) {
            super.parameters[5] = value
        }

    var nano: IExpression
        get() = super.parameters[6]
        set(value) {
            super.parameters[6] = value
        }

    /**
     * Supplies an empty node through the private no-argument constructor.
     */
    companion object Description : FunctionExpressionDescriptionBase() {
        override fun createBlank(): FunctionExpression {
            return DateTimeConstructionFunctionExpression()
        }
    }
}
