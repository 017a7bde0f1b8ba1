/*
 * AST node for the DayOfWeekNumber call, holding one date expression in parameter slot 0. Both
 * public constructors wrap the operand in a one-element list and pass it to the private
 * constructor that calls init with the definition's name. createBlank uses the bare private
 * constructor, which skips init.
 */
package com.e1c.g5.treesql.lang.functions.datetime

import com.e1c.g5.treesql.ast.expressions.FunctionExpression
import com.e1c.g5.treesql.ast.expressions.FunctionExpressionDescriptionBase
import com.e1c.g5.treesql.ast.expressions.IExpression
import com.e1c.g5.treesql.ast.expressions.IFunctionExpressionDescription
import com.e1c.g5.treesql.internal.lang.functions.SpecificFunctionExpressionBase

/**
 * Выражение функции получения номера дня недели из даты.
 */
class DbDayOfWeekFunctionExpression : SpecificFunctionExpressionBase {

    private constructor(description: Description) : super(description)

    override val definition: DbDayOfWeekFunction get() = DbDayOfWeekFunction

    /**
     * The description is cast to this class's companion, so any other description throws
     * ClassCastException.
     */
    constructor(description: IFunctionExpressionDescription, operand: IExpression) : this(
        description as Description, mutableListOf(operand)
    )

    private constructor(description: Description, parameters: MutableList<IExpression>) : this(description) {
        super.init(definition.name, parameters)
    }

    /**
     * Uses the companion directly, so callers need not supply a description.
     */
    constructor(operand: IExpression) : this(Description, mutableListOf(operand))

    var operand: IExpression
        get() = parameters[0]
        set(value) {
            parameters[0] = value
        }

    /**
     * Описание функции [DbDayOfWeekFunctionExpression].
     */
    companion object Description : FunctionExpressionDescriptionBase() {
        override fun createBlank(): FunctionExpression {
            return DbDayOfWeekFunctionExpression(this)
        }
    }
}
