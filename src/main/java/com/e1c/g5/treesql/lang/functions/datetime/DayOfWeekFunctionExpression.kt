/*
 * Syntax-tree node for a DayOfWeek call that holds one operand expression and takes its function
 * semantics from the DayOfWeekFunction singleton.
 */
package com.e1c.g5.treesql.lang.functions.datetime

import com.e1c.g5.treesql.ast.expressions.FunctionExpression
import com.e1c.g5.treesql.ast.expressions.FunctionExpressionDescriptionBase
import com.e1c.g5.treesql.ast.expressions.IExpression
import com.e1c.g5.treesql.ast.expressions.IFunctionExpressionDescription
import com.e1c.g5.treesql.internal.lang.functions.SpecificFunctionExpressionBase

class DayOfWeekFunctionExpression : SpecificFunctionExpressionBase {
    override val definition: DayOfWeekFunction
        get() = DayOfWeekFunction

    /**
     * Used by createBlank to make a node without parameters, and as the first step of the
     * constructor that does take parameters.
     */
    private constructor(description: Description) : super(description)

    private constructor(
        description: Description,
        parameters: MutableList<IExpression>
    ) : this(description) {
        init(this.definition.name, parameters)
    }

    /**
     * Casts the description to this class's companion, so passing any other description fails with
     * ClassCastException.
     */
    constructor(description: IFunctionExpressionDescription, operand: IExpression) : this(
        description as Description,
        mutableListOf(operand)
    )

    constructor(operand: IExpression)
        : this(Description, mutableListOf(operand))

    /**
     * Reads and replaces slot 0 of the inherited parameter list, so that list must already hold an
     * element.
     */
    var operand: IExpression
        get() = this.parameters[0]
        set(value) {
            this.parameters[0] = value
        }

    companion object Description : FunctionExpressionDescriptionBase() {
        override fun createBlank(): FunctionExpression = DayOfWeekFunctionExpression(this)
    }
}
