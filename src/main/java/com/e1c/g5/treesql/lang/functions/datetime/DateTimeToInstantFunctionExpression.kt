/*
 * An abstract syntax tree node for ToInstant calls, holding the date-time operand at index 0 and
 * the time zone at index 1 of its parameter list. DateTimeToInstantFunction.nodeDescription
 * returns this class's Description companion.
 */
package com.e1c.g5.treesql.lang.functions.datetime

import com.e1c.g5.treesql.ast.expressions.FunctionExpression
import com.e1c.g5.treesql.ast.expressions.FunctionExpressionDescriptionBase
import com.e1c.g5.treesql.ast.expressions.IExpression
import com.e1c.g5.treesql.ast.expressions.IFunctionExpressionDescription
import com.e1c.g5.treesql.internal.lang.functions.SpecificFunctionExpressionBase

public class DateTimeToInstantFunctionExpression : SpecificFunctionExpressionBase {

    override val definition: DateTimeToInstantFunction
        get() = DateTimeToInstantFunction

    private constructor(description: Description) : super(description)

    /**
     * init registers the two-element list under the definition's name.
     */
    private constructor(description: Description, parameters: MutableList<IExpression>) :
            this(description) {
        super.init(definition.name, parameters)
    }

    /**
     * The description must be this class's Description companion, or the cast throws
     * ClassCastException.
     */
    public constructor(
        description: IFunctionExpressionDescription,
        operand: IExpression,
        timeZone: IExpression
    ) :
            this(description as Description, mutableListOf(operand, timeZone))

    public var operand: IExpression
        get() = parameters[0]
        set(value) {
            parameters[0] = value
        }

    /**
     * The time zone lives at index 1, so a node built by createBlank has no slot for it until
     * parameters are initialised.
     */
    public var timeZone: IExpression
        get() = parameters[1]
        set(value) {
            parameters[1] = value
        }

    public companion object Description : FunctionExpressionDescriptionBase() {
        /**
         * Uses the one-argument constructor, which skips init and leaves the parameter list unset.
         */
        public override fun createBlank(): FunctionExpression =
                DateTimeToInstantFunctionExpression(this)
    }
}
