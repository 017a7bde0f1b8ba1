/*
 * Syntax-tree node for calls of DateToDateTimeFunction that holds one operand in its parameter
 * list. It is created blank through the companion Description or directly from an operand.
 */
package com.e1c.g5.treesql.lang.functions.datetime

import com.e1c.g5.treesql.ast.expressions.FunctionExpression
import com.e1c.g5.treesql.ast.expressions.FunctionExpressionDescriptionBase
import com.e1c.g5.treesql.ast.expressions.IExpression
import com.e1c.g5.treesql.ast.expressions.IFunctionExpressionDescription
import com.e1c.g5.treesql.internal.lang.functions.SpecificFunctionExpressionBase

internal class DateToDateTimeFunctionExpression : SpecificFunctionExpressionBase {

    private constructor(
        description: Description
    ) : super(description)

    private constructor(
        description: Description,
        parameters: List<IExpression>
    ) : this(description) {
        this.init(definition.name, parameters)
    }

    /**
     * Any description other than this class's Description fails the cast with ClassCastException.
     */
    constructor(
        description: IFunctionExpressionDescription,
        operand: IExpression
    ) : this(description as Description, mutableListOf(operand))

    /**
     * This shortcut needs no description argument because it passes the companion object itself,
     * so no cast is involved.
     */
    constructor(
        operand: IExpression
    ) : this(Description, mutableListOf(operand))

    var operand: IExpression
        get() = parameters[0]
        set(value) {
            parameters[0] = value
        }

    override val definition: DateToDateTimeFunction get() = DateToDateTimeFunction

    /**
     * createBlank uses the description-only constructor and so skips the init call that the other
     * constructors make.
     */
    companion object Description : FunctionExpressionDescriptionBase() {
        override fun createBlank(): FunctionExpression {
            return DateToDateTimeFunctionExpression(this)
        }
    }
}
