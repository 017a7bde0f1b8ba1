/*
 * An abstract syntax tree node for a date-time-to-date function call with a single operand, whose
 * definition is DateTimeToDateFunction. The public constructors pass the operand through a private
 * constructor that registers it as the only parameter. The Description companion creates blank
 * nodes.
 */
package com.e1c.g5.treesql.lang.functions.datetime

import com.e1c.g5.treesql.ast.expressions.FunctionExpression
import com.e1c.g5.treesql.ast.expressions.FunctionExpressionDescriptionBase
import com.e1c.g5.treesql.ast.expressions.IExpression
import com.e1c.g5.treesql.ast.expressions.IFunctionExpressionDescription
import com.e1c.g5.treesql.internal.lang.functions.SpecificFunctionExpressionBase

public class DateTimeToDateFunctionExpression : SpecificFunctionExpressionBase {

    override val definition: DateTimeToDateFunction
        get() = DateTimeToDateFunction

    private constructor(description: Description) : super(description)

    /**
     * The public constructors route through here, so init receives the definition's name and a
     * one-element parameter list.
     */
    private constructor(description: Description, parameters: MutableList<IExpression>) :
            this(description) {
        super.init(definition.name, parameters)
    }

    /**
     * The cast requires the description to be this class's Description companion; any other
     * description throws ClassCastException.
     */
    public constructor(description: IFunctionExpressionDescription, operand: IExpression) :
            this(description as Description, mutableListOf(operand))

    public constructor(operand: IExpression) :
            this(Description, mutableListOf(operand))

    /**
     * The operand lives at index 0 of parameters, and setting it replaces that list slot.
     */
    public var operand: IExpression
        get() = parameters[0]
        set(value) {
            parameters[0] = value
        }

    public companion object Description : FunctionExpressionDescriptionBase() {
        /**
         * This uses the one-argument constructor, so init is not called and the blank node has no
         * parameters yet.
         */
        public override fun createBlank(): FunctionExpression =
                DateTimeToDateFunctionExpression(this)
    }
}
